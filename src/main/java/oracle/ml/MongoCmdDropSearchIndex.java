/*
 * Drops a named vector, text or autocomplete search index from the table behind a native
 * collection. executeCmd gets a handler for the database, reads the collection name from the
 * command's own key and checks permission before calling dropSearchIndex. That method binds the
 * handler to the collection, requires a native table, and prefixes the requested name with the
 * collection name. It then looks the name up in user_indexes: a vector or CONTEXT_V2 domain index
 * is dropped through the handler, and anything else is dropped as an autocomplete index. SQL
 * errors that mean the index is missing become RR_INDEX_NOT_FOUND, and all other failures
 * propagate.
 */
package oracle.ml;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Handles the dropSearchIndex command.
 * <p>
 * Drops a vector or autocomplete search index of a native collection.
 */
public class MongoCmdDropSearchIndex extends MongoCmd {
  /**
   * SQL error codes that isAutocompleteIndexNotFound treats as a missing index.
   */
  private static final int ORA_INDEX_NOT_EXISTS = 1418;
  private static final int ORA_SEARCH_INDEX_NOT_EXISTS = 40760;
  /**
   * Generic text error code, which counts as not-found only when its message contains
   * DRG_INDEX_NOT_EXISTS_MSG.
   */
  private static final int ORA_TEXT_ERROR = 20000;
  private static final String DRG_INDEX_NOT_EXISTS_MSG = "DRG-10502:";

  /**
   * Constructor used by command factory
   */
  public MongoCmdDropSearchIndex() {
    super(CmdType.DROPSEARCHINDEX);
  }

  /**
   * Used to implement the copy operation
   * 
   * @param ctx
   */
  public MongoCmdDropSearchIndex(MongoContext ctx) {
    super(ctx, CmdType.DROPSEARCHINDEX);
  }

  @Override
  public boolean supportTxn() {
    return false;
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder bldr) {
    bldr.addText(MongoMessage.HLP_DROPSEARCHINDEXES.get());
    bldr.startExample();
    bldr.addArgument("dropSearchIndex", "<collection name>");
    bldr.addArgument("id", "<index id>", true);
    bldr.addArgument("name", "<index name>", true);
    bldr.endExample();
  }

  @Override
  public void executeCmd(String dbName, BsonDocument cmd, List<BsonDocument> docseq)
      throws MongoSodaException {
    sodaHandler = mgr.getHandler(dbName, false, false);
    String collName = getStringValue(cmd, subType.getName(), true);
    
    // The permission check runs before any lookup or drop, so a refused caller causes no database
    // work.
    checkPermission(collName, 8796093022208L);

    dropSearchIndex(cmd, collName, dbName);
    // Return a reply
    BsonDocument body = response.initBody();
    body.put("ok", MongoContext.BSON_DOUBLE_ONE);
  }

  @Override
  public MongoCmd copy(MongoContext ctx) {
    return new MongoCmdDropSearchIndex(ctx);
  }

  private void dropSearchIndex(BsonDocument cmd, String collName, String dbName)
      throws MongoSodaException {
    // A false result means the collection is not found in the schema derived from dbName.
    if (!sodaHandler.setCollection(collName, subType.getName(), MongoServer.schemaFromDb(dbName))) {
      throw buildException(MongoMessage.RR_COLL_NOT_EXIST, collName);
    }

    // check  if the collection is a native collection
    if (!sodaHandler.isNativeCollectionTable()) {
      throw new MongoSodaException(MongoMessage.RR_INVALID_VECTOR_COLL);
    }

    /**
     * Drop a vector or autocomplete index
     */
    BsonValue val = cmd.get("name");
    if (val == null) {
      throw buildException(MongoMessage.RR_MISSING_ARGUMENT, "name", subType.getName());
    }

    if (!val.isString()) {
      throw buildException(MongoMessage.RR_INVALID_ARGUMENT, "name", subType.getName());
    }

    String indexName = val.asString().getValue();
    // The lookup, both drop paths and the not-found messages all use this prefixed form of the
    // name.
    indexName = MongoSodaHandler.prependCollectionName(collName, indexName);

    Connection conn = sodaHandler.getConnection();
    String matchedIndexName = null;

    String tableName = sodaHandler.getDbObjectName();

    // first lookup in user_indexes to see if this matches a vector or text index
    String sql = "select index_name from user_indexes where table_name = ? and index_name = ? and "
        + "(index_type = 'FUNCTION-BASED VECTOR' or (index_type = 'DOMAIN' and ityp_name = 'CONTEXT_V2'))";
    // Table and index names are bound as parameters, and only the first matching row is used.
    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
      stmt.setString(1, tableName);
      stmt.setString(2, indexName);
      ResultSet rs = stmt.executeQuery();
      if (rs.next()) {
        matchedIndexName = rs.getString("index_name");
      }
    } catch (SQLException e) {
      throw new MongoSodaException(e);
    }

    /**
     * If matchedIndexName is null, then continue with autocomplete index
     */
    if (matchedIndexName == null) {
      // No vector or text index matched, so the name is tried as an autocomplete index, and a
      // not-found failure there is reported with the prefixed name.
      try {
        SearchIndexUtils.dropAutocompleteIndex(conn, indexName, tableName);
      } catch (MongoSodaException e) {
        if (isAutocompleteIndexNotFound(e)) {
          throw buildException(MongoMessage.RR_INDEX_NOT_FOUND, indexName);
        }
        throw e;
      }
    } else {
      // drop existing index name
      try {
        // The name returned by user_indexes is passed to the drop, not the caller's string.
        sodaHandler.dropIndex(collName, matchedIndexName);
      } catch (MongoSodaException e) {
        String sqlErrorPrefix = MongoSodaException.ErrorPrefixes.SQL_ERROR_PREFIX.getPrefix();
        // The prefix is compared by value, so any non-empty prefix equal to the SQL prefix counts
        // as an SQL error here.
        if (e.getErrorPrefix() != null && !e.getErrorPrefix().isEmpty()
            && e.getErrorPrefix().equals(sqlErrorPrefix)) {
          // SQL error code 54 maps to RR_INVALID_DROP_IDX and ORA_INDEX_NOT_EXISTS maps to
          // RR_INDEX_NOT_FOUND. Other codes, and errors without the SQL prefix, are rethrown
          // unchanged.
          if (e.getErrorCode() == 54) {
            throw buildException(MongoMessage.RR_INVALID_DROP_IDX, indexName);
          }
          if (e.getErrorCode() == ORA_INDEX_NOT_EXISTS) {
            throw buildException(MongoMessage.RR_INDEX_NOT_FOUND,
                indexName);
          }
        }
        throw e;
      }
    }
  }
  
  /**
   * Returns true only for errors carrying the SQL prefix. For example, code 1418 or 40760 gives
   * true, code 20000 gives true only if the message contains "DRG-10502:", and every other code
   * gives false.
   */
  private boolean isAutocompleteIndexNotFound(final MongoSodaException e) {
    final String errorPrefix = e.getErrorPrefix();
    if (errorPrefix == null
        || !MongoSodaException.ErrorPrefixes.SQL_ERROR_PREFIX.getPrefix().equals(errorPrefix)) {
      return false;
    }
    final int errorCode = e.getErrorCode();
    if (errorCode == ORA_INDEX_NOT_EXISTS || errorCode == ORA_SEARCH_INDEX_NOT_EXISTS) {
      return true;
    }
    if (errorCode == ORA_TEXT_ERROR) {
      final String errorMessage = e.getErrorMessage();
      return errorMessage != null && errorMessage.contains(DRG_INDEX_NOT_EXISTS_MSG);
    }
    return false;
  }
}
