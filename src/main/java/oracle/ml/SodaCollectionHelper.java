package oracle.ml;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

/*Helper class to retrieve statistics for a collection
 */
public final class SodaCollectionHelper
{
  static final Logger log =
      Logger.getLogger(SodaCollectionHelper.class.getName());

  private final String  collectionName;
  private final Connection  conn;
  private String  dbSchema;
  private String  dbObjectName;
  private String keyColumnName;
  private String  contentColumnName;
  private boolean isBinary;
  private boolean isLob;
  private boolean isTable;

/**
 * Constructs a SodaCollectionHelper object with specified name and connection.
 * dbSchema, table, key, and content column names are set to null.
 * isBinary, and isLOB are set to true, and isTable is set to false.
 *
 * @param name The name of the collection for which
 *              this object is constructed.
 * @param connection The database connection for this collection.
 */
  public SodaCollectionHelper(String name, Connection connection)
  {
    dbSchema = null;
    dbObjectName = null;
    keyColumnName = null;
    contentColumnName = null;
    isBinary = true;
    isLob = true;
    isTable = false;

    collectionName = name;
    conn = connection;
  }

/**
 * Sets the name of the schema.
 *
 * @param name The name of the schema to be set.
 */
  public void setSchemaName(String name)
  {
    dbSchema = name;
  }

/**
 * Sets the name of the table.
 *
 * @param name The name of the table to be set.
 */
  public void setTableName(String name)
  {
    dbObjectName = name;
  }

/**
 * Sets the name of the key column.
 *
 * @param name The name of the key column to be set.
 */
  public void setKeyColumnName(String name)
  {
    keyColumnName = name;
  }

/**
 * Sets the name of the content column.
 *
 * @param name The name of the content column to be set.
 */
  public void setContentColumnName(String name)
  {
    contentColumnName = name;
  }

/**
 * Sets the storage type of the content column.
 *
 * @param binary Whether the content column is binary.
 * @param lob Whether the content column is a LOB.
 * @param natchar Whether the content column uses the national character set
 *                (not used).
 */
  public void setContentColumnType(boolean binary, boolean lob,
                                   boolean natchar)
  {
    isBinary = binary;
    isLob = lob;
  }

  public void setIsTable(boolean value)
  {
    isTable = value;
  }

  public boolean isTable()
  {
    return isTable;
  }

  private static final String  GET_INDEX_STATS =
    "declare\n"+
    "  DOC  varchar2(32767);\n"+
    "  FLAG boolean := false;\n"+
    "begin\n"+
    "  if (? != 0) then\n"+
    "    FLAG := true;\n"+
    "  end if;\n" +
    "  DBMS_SODA_ADMIN.GET_INDEX_STATISTICS(?, ?, FLAG, DOC);\n" +
    "  ? := DOC;\n"+
    "end;\n";


  private static final String  GET_INDEX_STATS_WITH_SCHEMA =
    "declare\n"+
    "  DOC  varchar2(32767);\n"+
    "  FLAG boolean := false;\n"+
    "begin\n"+
    "  if (? != 0) then\n"+
    "    FLAG := true;\n"+
    "  end if;\n" +
    "  DBMS_SODA_ADMIN.GET_INDEX_STATISTICS(?, ?, FLAG, DOC, ?);\n" +
    "  ? := DOC;\n"+
    "end;\n";

/**
 * Returns the statistics of the specified index.
 *
 * @param name The name of the specified index.
 * @param defValue Whether statistics should be gathered.
 * @param schema The schema of the collection, or null.
 * @return The statistics of the specified index.
 *
 * @throws SQLException Throws SQLException.
 */
  public String  getIndexStatistics(String  name, boolean defValue,
                                           String  schema)
    throws SQLException
  {
    CallableStatement  stmt = null;
    String descriptor;

    try
    {
      // The schema form of the block has one more input, so the output moves from position 4 to
      // position 5 and the read below has to follow the same choice.
      if (schema != null)
         stmt = conn.prepareCall(GET_INDEX_STATS_WITH_SCHEMA);
      else
         stmt = conn.prepareCall(GET_INDEX_STATS);

      // A true value binds as 1 and false as 0; the PL/SQL block turns any nonzero value into the
      // boolean passed on, since a boolean cannot be bound directly here.
      stmt.setInt(1, defValue ? 1 : 0);
      // The collection name binds as a national character string, while the index name and schema
      // bind as ordinary strings.
      stmt.setNString(2, collectionName);
      stmt.setString(3, name);
      if (schema != null)
      {
            stmt.setString(4, schema);
            stmt.registerOutParameter(5, java.sql.Types.VARCHAR);
      }
      else
          stmt.registerOutParameter(4, java.sql.Types.VARCHAR);
      stmt.execute();

      if (schema != null)
         descriptor = stmt.getString(5);
      else
         descriptor = stmt.getString(4);

      // The statement is closed on success too; closeStatement in the finally block then sees it
      // again, and any SQLException from that second close is only logged.
      stmt.close();
    }
    finally
    {
      closeStatement(stmt, null);
    }
    return descriptor;
  }


  private static final String  GET_TABLE_STATS =
    "declare\n"+
    "  DOC  varchar2(32767);\n"+
    "  FLAG boolean := false;\n"+
    "begin\n"+
    "  if (? != 0) then\n"+
    "    FLAG := true;\n"+
    "  end if;\n" +
    "  DBMS_SODA_ADMIN.GET_COLLECTION_STATISTICS(?, FLAG, DOC);\n" +
    "  ? := DOC;\n"+
    "end;\n";

  private static final String  GET_TABLE_STATS_WITH_SCHEMA =
    "declare\n"+
    "  DOC  varchar2(32767);\n"+
    "  FLAG boolean := false;\n"+
    "begin\n"+
    "  if (? != 0) then\n"+
    "    FLAG := true;\n"+
    "  end if;\n" +
    "  DBMS_SODA_ADMIN.GET_COLLECTION_STATISTICS(?, FLAG, DOC, ?);\n" +
    "  ? := DOC;\n"+
    "end;\n";

/**
 * Returns the statistics of the collection.
 *
 * @param defValue Whether statistics should be gathered.
 * @param schema The schema of the collection, or null.
 * @return The statistics of the collection.
 *
 * @throws SQLException Throws SQLException.
 */
  public String  getTableStatistics(boolean defValue,
                                           String  schema)
    throws SQLException
  {
    CallableStatement  stmt = null;
    String descriptor;

    try
    {
      if (schema != null)
         stmt = conn.prepareCall(GET_TABLE_STATS_WITH_SCHEMA);
      else
         stmt = conn.prepareCall(GET_TABLE_STATS);

      // The binding matches getIndexStatistics without the index name, so the output is parameter
      // 3, or 4 when a schema is given.
      stmt.setInt(1, defValue ? 1 : 0);
      stmt.setNString(2, collectionName);
      if (schema != null)
      {
            stmt.setString(3, schema);
            stmt.registerOutParameter(4, java.sql.Types.VARCHAR);
      }
      else
          stmt.registerOutParameter(3, java.sql.Types.VARCHAR);
      stmt.execute();

      if (schema != null)
         descriptor = stmt.getString(4);
      else
         descriptor = stmt.getString(3);

      stmt.close();
    }
    finally
    {
      closeStatement(stmt, null);
    }
    return descriptor;
  }

/**
 * Returns the statistics for the collection.
 *
 * @param sampleSize The sample size of rows in the collection.
 *
 * @return The statistics of the collection for the specifed sample size.
 *
 * @throws SQLException Throws SQLException.
 */
  public StatisticsCarrier getCollectionStats(int sampleSize)
    throws SQLException
  {
    StringBuilder sb = new StringBuilder();
    PreparedStatement  stmt = null;
    ResultSet  rows = null;
    sb.setLength(0);

    sb.append("select count(T1.KEY#), sum(T1.CLEN#)");
    sb.append(" from (select T2.\"");
    sb.append(keyColumnName);

    // The content length estimate depends on storage. Binary content uses length as it is.
    // Non-binary LOB content counts two bytes per character, so 100 characters give 200. Any other
    // text uses lengthb for its byte count.
    if (isBinary)
      sb.append("\" KEY#, length(T2.\"");
    else if (isLob)
      sb.append("\" KEY#, 2*length(T2.\"");
    else
      sb.append("\" KEY#, lengthb(T2.\"");

    sb.append(contentColumnName);
    // The identifiers are wrapped in double quotes as they are, so the names must match the stored
    // case exactly and must not contain a quote.
    sb.append("\") CLEN# from \"");
    sb.append(dbSchema);
    sb.append("\".\"");
    sb.append(dbObjectName);
    sb.append("\" T2 fetch next ");
    sb.append(Integer.toString(sampleSize));
    // With sampleSize 500 this produces "fetch next 500rows only", with no space between the
    // number and "rows".
    sb.append("rows only) T1");

    String  sqltext = sb.toString();

    StatisticsCarrier results = null;
    try
    {
      stmt = conn.prepareStatement(sqltext);
      rows = stmt.executeQuery();
      // An aggregate query without group by returns one row even for an empty table; count is then
      // 0 and sum is null, and getLong reads that null as 0.
      if (rows.next())
      {
        int  num = rows.getInt(1);
        long  sz = rows.getLong(2);

        results = new StatisticsCarrier();
        // A count below sampleSize means the whole object was read instead of a sample. For
        // example, 300 rows with a sample size of 500 marks the count as complete.
        results.setRows(num, (num < sampleSize));
        results.setDataSize(sz);
      }
      rows.close();
      rows = null;
      stmt.close();
      stmt = null;
    }
    finally
    {
      closeStatement(stmt, rows);
    }
    return results;
  }

  /**
   * Closing errors are logged and not thrown, so they cannot hide an exception already on its way
   * out of the try block.
   */
  private void closeStatement(Statement stmt, ResultSet rows)
  {
    try { if (rows != null) rows.close(); }
    catch (SQLException e) { log.warning(e.getMessage()); }

    try { if (stmt != null) stmt.close(); }
    catch (SQLException e) { log.warning(e.getMessage()); }
  }
}
