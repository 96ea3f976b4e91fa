/*
 * Runs the SQL of one pipeline stage and returns its output as BSON documents, one per call.
 * Nothing runs until the first hasNext or nextInternal: prepare then executes the statement and
 * sets state. A query goes to TRY_NEXT, a plain update to RETURN_UPDATE_COUNT, and a batch to
 * RETURN_UPDATE_COUNTS. hasNext advances the result set and parks in RETURN_NEXT, so the following
 * nextInternal converts that row without moving the cursor again. finished closes the result set
 * and statement, runs the stage's success hook and sets FINISHED. Every row is written through the
 * shared outBuffer by fromResultSet.
 */
package oracle.ml.agg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSetMetaData;
import oracle.jdbc.internal.OracleStatement;
import oracle.ml.MongoCmd;
import oracle.ml.MongoConfiguration;
import oracle.ml.MongoContext;
import oracle.ml.MongoCursor;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.oson.BsonOsonCodecFactory;
import oracle.sql.json.OracleJsonDatum;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonParser;
import oracle.ucp.jdbc.LabelableConnection;

import org.bson.BsonArray;
import org.bson.BsonBinary;
import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonValue;
import org.bson.RawBsonDocument;
import org.bson.io.BasicOutputBuffer;

/**
 * Public wrapper for a cursor of the SQL result set
 *
 */
public class MongoCursorPipeline extends MongoCursor {
  /**
   * isOson compares the first three bytes of a BLOB with these to choose the binary JSON parser
   * over the UTF-8 text parser.
   */
  private static final byte[] MAGIC_BYTES = { (byte) 0xFF, 0x4A, 0x5A };

  /**
   * Applied to every statement in prepare so LOB columns come back with up to this much data per
   * fetch.
   */
  private static final int LOB_PREFETCH_SIZE = 8_192; // 8 KB

  /**
   * Supplies the SQL, bind lists, hooks, JSON column flags and the context that holds
   * configuration and the JSON factory.
   */
  private MongoStageSQL stage;

  enum State {
    INIT, TRY_NEXT, RETURN_NEXT, RETURN_UPDATE_COUNT, RETURN_UPDATE_COUNTS, FINISHED
  }

  private ResultSet rs = null;
  private PreparedStatement stmt = null;
  /**
   * Stays -1 until a non-query execution sets it from getLargeUpdateCount; -1 there means no count
   * is available.
   */
  private long updateCount = -1;
  private long[] updateCounts = null;
  /**
   * -1 means never set, 0 means use the configured cursor prefetch, and a positive value is used
   * as the fetch size.
   */
  private int prefetch = -1;

  /**
   * Starts at INIT; only prepare, hasNext, nextInternal and finished change it.
   */
  State state = State.INIT;

  /**
   * Reused for every row: fromResultSet truncates it to position 0 before and after building each
   * document.
   */
  private BasicOutputBuffer outBuffer = new BasicOutputBuffer();

  /**
   *
   * Constructor
   *
   * @param dbHandler
   * @param collName
   * @param stage
   * @throws MongoSodaException
   */
  public MongoCursorPipeline(MongoSodaHandler dbHandler,
                             String collName,
                             MongoStageSQL stage) throws MongoSodaException {
    // Takes a cursor id from the manager and attaches to the handler; the SQL itself runs lazily
    // on first use.
    super(dbHandler.getManager().assignCursor(), collName, dbHandler);
    this.stage = stage;
    dbHandler.attachCursor();
  }

  @Override
  public void setPrefetch(int prefetch) throws MongoSodaException {
    try {
      // If the result set is not open yet, the value is only stored and prepare applies it after
      // execution.
      this.prefetch = prefetch;
      applyPrefetch();
    } catch (SQLException e) {
      throw new MongoSodaException(e);
    }
  }

  private void applyPrefetch() throws SQLException {
    // Example: prefetch 0 gives conf().getCursorPrefetch(), 50 gives 50, and -1 leaves the
    // driver's fetch size untouched.
    if (prefetch >= 0 && rs != null) {
      rs.setFetchSize(prefetch > 0 ? prefetch : conf().getCursorPrefetch());
    }
  }

  private MongoConfiguration conf() {
    return stage.getContext().getConfiguration();
  }

  /**
   *
   * Prepare the statement, run the SQL and create the result set
   *
   * @throws MongoSodaException
   */
  private void prepare() throws MongoSodaException {
    try {
      String sql = stage.getSql();

      // The prepare hook runs before the connection is obtained, so it can act on the stage before
      // its SQL is sent.
      if (stage.onPrepare() != null) {
        // Run pre execute hook
        stage.onPrepare().execute(stage);
      }

      Connection con = getSodaHandler().getConnection();

      // With isResetSession set, a labelable pooled connection is marked dirty through the
      // database services.
      if (stage.isResetSession() && con instanceof LabelableConnection) {
        stage.getContext().getDatabaseServices().setDirty(con);
      }
      PreparedStatement stmt = con.prepareStatement(sql);
      // Kept in the field so finished and closeInternal can close it later.
      this.stmt = stmt;

      OraclePreparedStatement ostmt =
          (OraclePreparedStatement)stmt;

      ostmt.setLobPrefetchSize(LOB_PREFETCH_SIZE);

      MongoContext ctx = stage.getContext();

      // The row data limit is set only on database major version 23 or later; handleOnError maps
      // two driver error codes to the limit message.
      if (getSodaHandler().getManager().getDbMajorVersion() >= 23) {
        ((OracleStatement) ostmt).setRowDataLimit(conf().getCursorRowDataLimit());
      }

      // Each bind list is bound and added as one batch entry; the counts from executeLargeBatch
      // become the only output.
      if (stage.isBatch()) {
        for (List<AbstractSQLStageBuilder.StatementBinder> binds : stage.getBindValues()) {
          applyBinds(ostmt, binds);
          stmt.addBatch();
        }

        this.updateCounts = stmt.executeLargeBatch();

        // The SQL id is logged after execution, for both batch and single runs.
        ctx.getRequestLog().put("sqlid", ostmt.getSqlId());

        state = State.RETURN_UPDATE_COUNTS;

        return;
      } else {
        // Outside batch mode only the first bind list is used.
        if (stage.getBindValues() != null) {
          List<AbstractSQLStageBuilder.StatementBinder> binds = stage.getBindValues().get(0);
          applyBinds(ostmt, binds);
        }

        boolean query = stmt.execute();

        ctx.getRequestLog().put("sqlid", ostmt.getSqlId());

        if (query) {
          this.rs = stmt.getResultSet();
          applyPrefetch();
          state = State.TRY_NEXT;
        } else {
          this.updateCount = stmt.getLargeUpdateCount();

          // A count of -1 or a suppressed count finishes the cursor at once, so it yields no
          // documents.
          if (updateCount != -1 && !stage.isSuppressUpdateCount()) {
            state = State.RETURN_UPDATE_COUNT;
          } else {
            finished();
          }
        }
        return;
      }
    } catch (SQLException e) {
      throw handleOnError(e);
    }
  }

  /**
   * Runs the stage's error hook first; a failure in that hook is attached as suppressed to the SQL
   * exception and does not replace it.
   */
  private MongoSodaException handleOnError(SQLException e) {
    if (stage.onError() != null) {
      try {
        stage.onError().execute(stage);
      } catch (MongoSodaException e2) {
        e.addSuppressed(e2);
      }
    }

    // Driver errors 17401 and 18738 are both reported as the row-data-limit message carrying the
    // configured limit; all others are converted generically.
    if (e.getErrorCode() == 17401 || e.getErrorCode() == 18738) {
      return MongoSodaException.buildException(
          MongoMessage.RR_MAX_ROW_EXCEEDED, conf().getCursorRowDataLimit());
    }

    return MongoSodaException.fromSqlException(e);
  }

  private void applyBinds(OraclePreparedStatement stmt,
                          List<AbstractSQLStageBuilder.StatementBinder> binds)
      throws SQLException, MongoSodaException {
    // Each binder gets the index returned by the previous one, so binders place their values one
    // after another.
    int index = 0;
    for (AbstractSQLStageBuilder.StatementBinder values : binds) {
      index = values.bind(stmt, index);
    }
  }

  /**
   * Closes the result set before its statement and clears both, then runs the success hook and
   * only then sets FINISHED.
   */
  private void finished() throws MongoSodaException, SQLException {
    if (rs != null) {
      rs.close();
      rs = null;
    }
    if (stmt != null) {
      stmt.close();
      stmt = null;
    }

    if (stage.onSuccess() != null) {
      stage.onSuccess().execute(stage);
    }
    state = State.FINISHED;
  }

  @Override
  public BsonDocument nextInternal() throws MongoSodaException {
    try {
      switch (state) {
      case INIT:
        // prepare always moves state out of INIT or throws, so this recursion goes only one level
        // deep.
        prepare();
        return nextInternal();
      case FINISHED:
        return null;
      case TRY_NEXT:
        // After a successful next there is no break: control falls through into RETURN_NEXT to
        // convert the row in this same call.
        if (rs.next()) {
          state = State.RETURN_NEXT;
        } else {
          finished();
          return null;
        }
      case RETURN_NEXT:
        BsonDocument result = fromResultSet();
        // Resetting to TRY_NEXT makes the next call advance the result set.
        state = State.TRY_NEXT;
        return result;
      case RETURN_UPDATE_COUNT:
        // The update count is returned once as {result: n}; finished then makes later calls return
        // null.
        BsonDocument result2 = new BsonDocument();
        result2.put("result", toBsonValue(updateCount));

        this.finished();

        return result2;
      case RETURN_UPDATE_COUNTS:
        // Example: a batch of three single-row inserts returns {result: [1, 1, 1]}.
        BsonArray arr = new BsonArray();

        for (long l : updateCounts) {
          arr.add(toBsonValue(l));
        }

        BsonDocument result3 = new BsonDocument();
        result3.put("result", arr);

        this.finished();

        return result3;
      default:
        throw new IllegalStateException();
      }
    } catch (SQLException e) {
      throw handleOnError(e);
    }
  }

  private BsonDocument fromResultSet() throws SQLException, MongoSodaException {
    outBuffer.truncateToPosition(0);
    BsonBinaryWriter writer = new BsonBinaryWriter(outBuffer);

    int count = meta().getColumnCount();
    // With one JSON column the column's value is the whole document, written with root set; a null
    // there raises RR_NOT_OBJECT.
    if (count == 1 && isJson(1)) { // Single JSON column is the document itself
      switch (meta().getColumnType(1)) {
      case -16: // LONGNVARCHAR
      case -15: // NCHAR
      case -9: // NVARCHAR
      case -1: // LONGVARCHAR
      case 1: // CHAR
      case 12: // VARCHAR
      case 2005: // CLOB
      case 2011: // NCLOB
        writeTextDocument(1, writer, true);
        break;
      case 2004: // BLOB
        writeBlobDocument(1, writer, true);
        break;
      case 2016: // JSON
        writeJsonTypeDocument(1, writer, true);
        break;
      default:
        // LONG has no type code case, so it is recognised by its type name.
        if (isOracleLong(1)) {
          writeTextDocument(1, writer, true);
        } else {
          throw MongoCmd.buildException(MongoMessage.RR_INVALID_JSON_COLUMN);
        }
      }

      writer.close();

      return new RawBsonDocument(outBuffer.toByteArray());
    }

    // Otherwise each column becomes a field named by its label, in column order.
    writer.writeStartDocument();

    for (int i = 1; i <= count; i++) {
      String key = meta().getColumnLabel(i);
      writer.writeName(key);
      switch (meta().getColumnType(i)) {
      case -16: // LONGNVARCHAR
      case -15: // NCHAR
      case -9: // NVARCHAR
      case -1: // LONGVARCHAR
      case 1: // CHAR
      case 12: // VARCHAR
      case 2005: // CLOB
      case 2011: // NCLOB
        if (isJson(i)) {
          writeTextDocument(i, writer, false);
        } else {
          writeStringOrNull(i, writer);
        }
        break;
      case -104: // INTERVAL DAY TO SECOND
      case -8: // ROWID
        writeStringOrNull(i, writer);
        break;
      case -3: // VARBINARY
      case -2: // BINARY
        byte[] raw = rs.getBytes(i);
        if (raw == null) {
          writer.writeNull();
        } else {
          writer.writeBinaryData(new BsonBinary(raw));
        }
        break;
      case 2: // NUMBER
        BigDecimal bd = rs.getBigDecimal(i);
        if (bd == null) {
          writer.writeNull();
        } else {
          // Examples: 2.50 (scale 2) gives double 2.5; 42 gives int32; 3000000000 gives int64;
          // 1E+3 (scale -3) gives int32 1000; integers beyond long range raise an error.
          if (bd.scale() > 0) {
            writer.writeDouble(bd.doubleValue());
          } else {
            long l;

            try {
              l = bd.longValueExact();
            } catch (ArithmeticException e) {
              throw new MongoSodaException(e);
            }

            if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
              writer.writeInt32((int) l);
            } else {
              writer.writeInt64(l);
            }
          }
        }
        break;
      case 6: // FLOAT
      case 100: // BINARY_FLOAT
      case 101: // BINARY_DOUBLE
        Double d = rs.getObject(i, Double.class);
        if (d == null) {
          writer.writeNull();
        } else {
          writer.writeDouble(d);
        }
        break;
      case 16: // BOOLEAN
        writeBooleanOrNull(i, writer);
        break;
      case -101: // TIMESTAMP WITH TIME ZONE
        // Converted to an instant so the stored offset is honoured in the epoch milliseconds.
        OffsetDateTime off = rs.getObject(i, OffsetDateTime.class);
        if (off == null) {
          writer.writeNull();
        } else {
          writer.writeDateTime(toEpoch(off.toInstant()));
        }
        break;
      case 91: // DATE
      case 93: // TIMESTAMP
        // DATE and TIMESTAMP carry no zone, so their values are read as UTC.
        LocalDateTime ldt = rs.getObject(i, LocalDateTime.class);
        if (ldt == null) {
          writer.writeNull();
        } else {
          writer.writeDateTime(toEpoch(ldt.toInstant(ZoneOffset.UTC)));
        }
        break;
      case 2004: // BLOB
        // A JSON-flagged BLOB is parsed into a nested value; any other BLOB is written as BSON
        // binary.
        if (isJson(i)) {
          writeBlobDocument(i, writer, false);
        } else {
          byte[] bytes = getBlobBytes(i);
          if (bytes == null) {
            writer.writeNull();
          } else {
            writer.writeBinaryData(new BsonBinary(bytes));
          }
        }
        break;
      case 2016: // JSON
        writeJsonTypeDocument(i, writer, false);
        break;
      default:
        if (isOracleLong(i)) { // Oracle LONG
          if (isJson(i)) {
            writeTextDocument(i, writer, false);
          } else {
            writeStringOrNull(i, writer);
          }
        } else {
          throw MongoCmd.buildException(MongoMessage.RR_UNSUPPORTED_COLUMN,
                                        rs.getMetaData().getColumnTypeName(i));
        }
      }
    }

    writer.writeEndDocument();

    writer.close();

    RawBsonDocument result = new RawBsonDocument(outBuffer.toByteArray());

    outBuffer.truncateToPosition(0);

    return result;
  }

  @Override
  public boolean hasNext() throws MongoSodaException {
    try {
      switch (state) {
      case INIT:
        prepare();
        return hasNext();
      case FINISHED:
        return false;
      case TRY_NEXT:
        if (rs.next()) {
          state = State.RETURN_NEXT;
          return true;
        } else {
          finished();
        }
        return false;
      case RETURN_NEXT:
        return true;
      case RETURN_UPDATE_COUNT:
      // A pending count still has to be returned, so both count states report true.
      case RETURN_UPDATE_COUNTS:
        return true;
      default:
        throw new IllegalStateException();
      }
    } catch (SQLException e) {
      throw handleOnError(e);
    }
  }

  @Override
  protected void closeInternal() throws IOException {
    try {
      if (rs != null) {
        rs.close();
      }
      if (stmt != null) {
        stmt.close();
        stmt = null;
      }
    } catch (SQLException e) {
      throw new IOException(e);
    }
  }

  private BsonValue toBsonValue(long l) {
    // Example: 5 gives an int32, 3000000000 gives an int64.
    return l <= Integer.MAX_VALUE ? new BsonInt32((int) l) : new BsonInt64(l);
  }

  //
  // ==== UTILITY methods
  //

  private boolean isJson(int i) throws SQLException {
    // A column counts as JSON if its SQL type is JSON, the driver flags it as JSON, or the stage's
    // zero-based flag list marks column i - 1.
    OracleResultSetMetaData md = meta();
    return md.getColumnType(i) == 2016 || md.isColumnJSON(i)
        || (stage.getJsonColumns() != null
            && stage.getJsonColumns().get(i - 1));
  }

  private boolean isOracleLong(int i) throws SQLException {
    return "LONG".equalsIgnoreCase(meta().getColumnTypeName(i));
  }

  private OracleResultSetMetaData meta() throws SQLException {
    // Needs an open result set; called repeatedly while converting each row.
    return (OracleResultSetMetaData) rs.getMetaData();
  }

  private byte[] getBlobBytes(int i) throws SQLException {
    Blob b = rs.getBlob(i);
    if (b == null) {
      return null;
    }
    // Reads the whole LOB into memory; LOB positions start at 1.
    byte[] image = b.getBytes(1, (int) b.length());
    return image;
  }

  private void writeJsonTypeDocument(int i,
                                     BsonBinaryWriter writer,
                                     boolean root)
      throws SQLException, MongoSodaException {
    // For the root column a null raises RR_NOT_OBJECT; for a field it becomes BSON null.
    OracleJsonDatum datum = rs.getObject(i, OracleJsonDatum.class);
    if (datum == null) {
      if (root) {
        throw MongoCmd.buildException(MongoMessage.RR_NOT_OBJECT);
      } else {
        writer.writeNull();
        return;
      }
    }

    byte[] oson = datum.shareBytes(); // Avoid extra copy
    OracleJsonFactory factory = stage.getContext().getJsonFactory();
    OracleJsonParser parser =
      factory.createJsonBinaryParser(ByteBuffer.wrap(oson));
    // Streams parser events straight into the writer, without building an intermediate tree.
    BsonOsonCodecFactory.writeEvents(parser, writer, root);
    parser.close();
  }

  private void writeBlobDocument(int i,
                                 BsonBinaryWriter writer,
                                 boolean root)
      throws MongoSodaException, SQLException {
    byte[] image = getBlobBytes(i);

    if (image == null) {
      if (root) {
        throw MongoCmd.buildException(MongoMessage.RR_NOT_OBJECT);
      } else {
        writer.writeNull();
        return;
      }
    }

    OracleJsonFactory factory = stage.getContext().getJsonFactory();

    OracleJsonParser parser;
    // BLOBs starting with MAGIC_BYTES are read as binary JSON; all other BLOBs are read as UTF-8
    // JSON text.
    if (isOson(image)) {
      parser = factory.createJsonBinaryParser(ByteBuffer.wrap(image));
    } else {
      parser = factory.createJsonTextParser(
          new InputStreamReader(new ByteArrayInputStream(image),
              StandardCharsets.UTF_8));
    }

    BsonOsonCodecFactory.writeEvents(parser, writer, root);
    parser.close();
  }

  private void writeTextDocument(int i,
                                 BsonBinaryWriter writer,
                                 boolean root)
      throws MongoSodaException, SQLException {
    // Null handling matches the other JSON readers: an error at the root, BSON null for a field.
    String str = rs.getString(i);

    if (str == null) {
      if (root) {
        throw MongoCmd.buildException(MongoMessage.RR_NOT_OBJECT);
      } else {
        writer.writeNull();
        return;
      }
    }

    OracleJsonFactory factory = stage.getContext().getJsonFactory();
    OracleJsonParser parser =
        factory.createJsonTextParser(new StringReader(str));
    BsonOsonCodecFactory.writeEvents(parser, writer, root);
    parser.close();
  }

  private void writeStringOrNull(int i,
                                 BsonBinaryWriter writer) throws SQLException {
    String str = rs.getString(i);
    if (str == null) {
      writer.writeNull();
    } else {
      writer.writeString(str);
    }
  }

  // JDBC returns "false" for nulls
  private void writeBooleanOrNull(int i,
                                 BsonBinaryWriter writer) throws SQLException {
    // wasNull must be checked right after getBoolean, before any other column is read.
    boolean b = rs.getBoolean(i);
    if (rs.wasNull()) {
      writer.writeNull();
    } else {
      writer.writeBoolean(b);
    }
  }

  private long toEpoch(Instant instant) {
    // Example: 1.5 s after the epoch is 1 * 1000 + 500000000 / 1000000 = 1500 ms; anything below a
    // millisecond is dropped.
    return instant.getEpochSecond() * 1_000 + instant.getNano() / 1_000_000;
  }

  private boolean isOson(byte[] data) {
    // Data shorter than the three-byte prefix is treated as text.
    if (data.length < 3) {
      return false;
    }

    return MAGIC_BYTES[0] == data[0] && MAGIC_BYTES[1] == data[1]
        && MAGIC_BYTES[2] == data[2];
  }
}
