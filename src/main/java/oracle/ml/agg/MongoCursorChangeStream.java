/*
 * Streams change events from a SQL query as BSON documents, skipping events at or before a resume
 * position (LogId) and stamping each returned event with a hex OSON resume token. The constructor
 * picks the start position: either the given one, or one past the highest COMMIT_SCN in the
 * directive view. It then binds that position's SCN as the first query parameter and runs the
 * query. hasNext reads rows into a buffered document. When the rows run out it re-executes the
 * query once, and if that is also empty it detaches; the next call reattaches through the manager
 * by database name. If the view disappears, a single invalidate event is produced and the stream
 * then ends; rsState records which of these steps comes next.
 */
package oracle.ml.agg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OraclePreparedStatement;
import oracle.json.util.ByteArray;
import oracle.ml.ChangeStream;
import oracle.ml.MongoConfiguration;
import oracle.ml.MongoCursor;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.MongoSodaManager;
import oracle.ml.agg.AbstractSQLStageBuilder.StatementBinder;
import oracle.ml.oson.BsonOsonCodecFactory;
import oracle.sql.json.OracleJsonArray;
import oracle.sql.json.OracleJsonDatum;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonParser;

import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonTimestamp;
import org.bson.BsonValue;
import org.bson.RawBsonDocument;
import org.bson.io.BasicOutputBuffer;

public class MongoCursorChangeStream  extends MongoCursor
{
	/**
	 * Manager's JSON factory, used to write and read resume tokens; toBsonDocument uses the stage
	 * context's factory instead.
	 */
	OracleJsonFactory factory;
	
	MongoStageSQL sqlStage;
	PreparedStatement pstmt;
	ResultSet rs;
	/**
	 * Event buffered by advanceResultSet while rsState is ON_NEXT; nextInternal hands it out and
	 * clears it.
	 */
	BsonDocument nextDocument;
	/**
	 * Current resume position: each returned event moves it forward, and events it already covers
	 * are skipped.
	 */
	LogId maxLogId;
	RsState rsState;
	/**
	 * Highest-COMMIT_SCN query, run only when no start position was supplied.
	 */
	String maxLogSql;
	/**
	 * The manager and dbName let attach obtain a fresh handler after detach has cleared dbHandler.
	 */
	MongoSodaManager manager;
	final String dbName;
	/**
	 * Selects the version-3 token format with transaction ids, which switches LogId to its
	 * transaction-aware comparison rules.
	 */
	boolean hasTransactionId;

	/**
	 * Binds the position's SCN; refreshResultSet requires it to be the first binder of the first
	 * bind list and sets its LogId before every execution.
	 */
	public static class LogIdBinder implements StatementBinder
	{
		LogId logId;
		
		void setLogId(LogId id)
		{
			logId = id;
		}
		
		@Override
		public int bind(OraclePreparedStatement stmt, int index) throws SQLException, MongoSodaException 
		{
			// Parameters are 1-based, so the index is incremented before use and returned for the
			// next binder: called with 0, it binds parameter 1 and returns 1.
			index++;
			stmt.setLong(index, logId.scn());
			return index;
		}
	}

	/**
	 * Record equality over usn, slot and sqn is what the seenXid membership checks rely on.
	 */
	public record TransactionId(long usn, long slot, long sqn) {}

	/**
	 * A log position: commit SCN, xcn within it, the transaction of the last event, the other
	 * transactions already consumed at the same SCN, and a flag marking an invalidate event's
	 * token.
	 */
	public record LogId(long scn, long xcn, TransactionId xid, List<TransactionId> seenXid, boolean invalid)
			implements Comparable<LogId>
	{
		private static final int RAC_TOKEN_VERSION = 3;

		public LogId(long scn, long xcn, TransactionId xid, List<TransactionId> seenXid, boolean invalid)
		{
			this.scn = scn;
			this.xcn = xcn;
			this.xid = xid;
			// Null becomes an empty list, and an immutable copy is stored, so advanceTo builds new
			// lists rather than altering this one.
			this.seenXid = seenXid == null ? List.of() : List.copyOf(seenXid);
			this.invalid = invalid;
		}
		
		public static LogId parse(String logid, OracleJsonFactory factory) throws MongoSodaException
		{
			return parse(logid, factory, false);
		}

		public static LogId parse(String logid, OracleJsonFactory factory, boolean requireTransactionId) throws MongoSodaException
		{
			try
			{
				byte[] oson = ByteArray.hexToRaw(logid);
				OracleJsonObject obj = factory.createJsonBinaryValue(ByteBuffer.wrap(oson)).asJsonObject();
				// A missing "v" counts as version 1, so tokens written without transaction ids
				// fail when ids are required.
				if (requireTransactionId && obj.getInt("v", 1) < RAC_TOKEN_VERSION)
					throw new MongoSodaException(MongoMessage.RR_CHANGESTREAM_BAD_TOKEN.get());
				long commitScn = obj.getLong("scn");
				long xcn = obj.getLong("xcn");
				TransactionId transactionId = null;
				// A transaction id is taken only when all three fields are present and non-null;
				// otherwise it stays null.
				if (obj.containsKey("usn") && obj.containsKey("slot") && obj.containsKey("sqn")
						&& !obj.isNull("usn") && !obj.isNull("slot") && !obj.isNull("sqn"))
				{
					transactionId = new TransactionId(obj.getLong("usn"), obj.getLong("slot"), obj.getLong("sqn"));
				}
				if (requireTransactionId && transactionId == null)
					throw new MongoSodaException(MongoMessage.RR_CHANGESTREAM_BAD_TOKEN.get());
				List<TransactionId> seenTransactions = new ArrayList<>();
				if (obj.containsKey("seen") && !obj.isNull("seen"))
				{
					OracleJsonArray seen = obj.getArray("seen");
					for (int i = 0; i < seen.size(); i++)
					{
						OracleJsonObject seenObj = seen.getObject(i);
						seenTransactions.add(new TransactionId(
								seenObj.getLong("usn"),
								seenObj.getLong("slot"),
								seenObj.getLong("sqn")));
					}
				}
				boolean invalid = obj.getBoolean("invalid", false);
				return new LogId(commitScn, xcn, transactionId, seenTransactions, invalid);
			}
			catch(MongoSodaException e)
			{
				// Passes the method's own bad-token errors through without wrapping them again.
				throw e;
			}
			catch(RuntimeException e)
			{
				throw new MongoSodaException(MongoMessage.RR_CHANGESTREAM_BAD_TOKEN, e);
			}
		}
		
		/**
		 * Position at the start of commitScn with xcn 0, so events of that SCN with positive xcn
		 * count as new.
		 */
		public static LogId initial(long commitScn)
		{
			return new LogId(commitScn, 0L, null, List.of(), false);
		}

		/**
		 * Reads a row's _id document; the seen list is always empty because an event names one
		 * transaction.
		 */
		public static LogId fromEventId(BsonDocument obj, boolean requireTransactionId) throws MongoSodaException
		{
			BsonValue commitScn = obj.get("scn");
			BsonValue xcn = obj.get("xcn");
			if (commitScn == null || !commitScn.isNumber() || xcn == null || !xcn.isNumber())
				throw new MongoSodaException(MongoMessage.RR_CHANGESTREAM_BAD_TOKEN.get());
			TransactionId transactionId = null;
			if (requireTransactionId)
			{
				BsonValue version = obj.get("v");
				BsonValue usn = obj.get("usn");
				BsonValue slot = obj.get("slot");
				BsonValue sqn = obj.get("sqn");
				if (version == null || !version.isNumber() || version.asNumber().intValue() < RAC_TOKEN_VERSION
						|| usn == null || !usn.isNumber()
						|| slot == null || !slot.isNumber()
						|| sqn == null || !sqn.isNumber())
				{
					throw new MongoSodaException(MongoMessage.RR_CHANGESTREAM_BAD_TOKEN.get());
				}
				transactionId = new TransactionId(
						usn.asNumber().longValue(),
						slot.asNumber().longValue(),
						sqn.asNumber().longValue());
			}
			return new LogId(
					commitScn.asNumber().longValue(),
					xcn.asNumber().longValue(),
					transactionId,
					List.of(),
					false);
		}

		/**
		 * Without ids, position (100, xcn 5) treats event (100,5) and (99,9) as seen but (100,6)
		 * as new. With ids, at the same SCN an event is seen only if its transaction is in
		 * seenXid, or it is xid with xcn no higher than the current one; another transaction's
		 * event at that SCN is new whatever its xcn.
		 */
		boolean alreadySeen(LogId eventId, boolean hasTransactionId)
		{
			if (eventId.scn() < scn())
				return true;
			if (eventId.scn() > scn())
				return false;
			if (!hasTransactionId)
				return eventId.compareTo(this) <= 0;

			TransactionId eventTransaction = eventId.xid();
			if (seenXid.contains(eventTransaction))
				return true;

			return xid != null && xid.equals(eventTransaction) && eventId.xcn() <= xcn();
		}

		/**
		 * Without ids this keeps the larger of the two by (scn, xcn). With ids, a higher SCN
		 * starts an empty seen list. At the same SCN, the previous transaction joins the list when
		 * the event belongs to another one. Example: position (100, 3, T1, []) plus event (100, 1,
		 * T2) gives (100, 1, T2, [T1]), so later T1 events at 100 are skipped.
		 */
		LogId advanceTo(LogId eventId, boolean hasTransactionId)
		{
			if (!hasTransactionId)
				return eventId.compareTo(this) > 0 ? eventId : this;

			if (eventId.scn() < scn())
				return this;

			if (eventId.scn() == scn() && xid != null && xid.equals(eventId.xid())
					&& eventId.xcn() <= xcn())
				return this;

			List<TransactionId> seen = new ArrayList<>();
			TransactionId currentTransaction = eventId.xid();
			long currentXcn = eventId.xcn();
			if (eventId.scn() == scn())
			{
				seen.addAll(seenXid);
				if (xid != null && !xid.equals(currentTransaction) && !seen.contains(xid))
					seen.add(xid);
			}

			LogId advanced = new LogId(eventId.scn(), currentXcn, currentTransaction, seen, false);
			return advanced;
		}

		/**
		 * Orders by scn, then xcn; xid and seenXid are ignored, which is why transaction mode uses
		 * its own rules.
		 */
		@Override
		public int compareTo(LogId o)
		{
			int cmp = Long.compare(scn, o.scn());
			if (cmp != 0)
				return cmp;
			return Long.compare(xcn, o.xcn());
		}
		
		/**
		 * Inverse of parse: builds an OSON object and hex-encodes its bytes. Version, transaction
		 * and seen fields are written only in transaction mode, so parse rejects non-transaction
		 * tokens when ids are required.
		 */
		String toResumeToken(OracleJsonFactory factory, boolean hasTransactionId)
		{
			OracleJsonObject obj = factory.createObject();
			if (hasTransactionId)
				obj.put("v", RAC_TOKEN_VERSION);
			obj.put("scn", scn);
			obj.put("xcn", xcn);
			if (hasTransactionId && xid != null)
			{
				obj.put("usn", xid.usn());
				obj.put("slot", xid.slot());
				obj.put("sqn", xid.sqn());
			}
			if (hasTransactionId && !seenXid.isEmpty())
			{
				OracleJsonArray seen = factory.createArray();
				for (TransactionId seenTransaction : seenXid)
				{
					OracleJsonObject seenObject = factory.createObject();
					seenObject.put("usn", seenTransaction.usn());
					seenObject.put("slot", seenTransaction.slot());
					seenObject.put("sqn", seenTransaction.sqn());
					seen.add(seenObject);
				}
				obj.put("seen", seen);
			}
			if (invalid)
				obj.put("invalid", true);
			
			ByteArrayOutputStream oson = new ByteArrayOutputStream();
			OracleJsonGenerator gen = factory.createJsonBinaryGenerator(oson);
			
			gen.write(obj);
			// The generator is closed before the stream's bytes are taken, so the written object
			// is complete.
			gen.close();

			return ByteArray.rawToHex(oson.toByteArray());
		}
	}
	
	
	/**
	 * Assigns a cursor id and builds the max-SCN query. In transaction mode it rejects a start
	 * token without xid, then runs the first query and registers the cursor with the handler.
	 */
	public MongoCursorChangeStream(
			MongoSodaHandler dbHandler,
			String collName,
			MongoStageSQL sql,
			ChangeStream.ChangeStreamCollection col,
			LogId startAt) throws MongoSodaException 
	{
		super(dbHandler.getManager().assignCursor(),collName,dbHandler);
		this.sqlStage = sql;
		this.hasTransactionId = col.hasTransactionId();

		this.manager = dbHandler.getManager();
		this.rsState = RsState.CALL_NEXT;
		
		SQLBuilder builder = new SQLBuilder();
		builder.append("select max(COMMIT_SCN) from ");
		builder.appendQualifiedName(dbHandler.getDBObjectSchemaName(), col.directiveViewName());
		maxLogSql = builder.toString();
		
		this.factory = dbHandler.getManager().getJsonFactory();
		this.maxLogId = startAt;

		dbName = dbHandler.getDefaultDbName();
		// alreadySeen and advanceTo match events by xid, so a start position lacking one cannot be
		// used in transaction mode.
		if (hasTransactionId && maxLogId != null && maxLogId.xid() == null)
			throw new MongoSodaException(MongoMessage.RR_CHANGESTREAM_BAD_TOKEN.get());

		initialPrepare();

		dbHandler.attachCursor();
	}
	
	private void initialPrepare() throws MongoSodaException 
	{
		Connection conn = this.getSodaHandler().getConnection();
		if (maxLogId == null)
		{
			try(PreparedStatement stmt = conn.prepareStatement(maxLogSql))
			{
				ResultSet rs = stmt.executeQuery();
				if (rs.next())
				{
					long maxCommitScn = rs.getLong(1);
					// Begins after the highest committed SCN, so only later changes are streamed:
					// a maximum of 500 gives initial(501), and a NULL maximum gives 0.
					maxLogId = LogId.initial(rs.wasNull() ? 0L : maxCommitScn + 1L);
				}
				rs.close();
				// Covers the query returning no row at all.
				if (maxLogId == null)
					maxLogId = LogId.initial(0L);
			}
			catch(SQLException e)
			{
				throw new MongoSodaException(e);
			}
		}
		
		try {
			prepare(conn);
		} catch (SQLException e) {
			throw new MongoSodaException(e);
		}
	}

	private void prepare(Connection conn) throws SQLException, MongoSodaException
	{
		pstmt = conn.prepareStatement(sqlStage.getSql());
		refreshResultSet();
	}

	/**
	 * Re-executes with the current position's SCN bound, so every run resumes from where the
	 * stream stands; rows seen again are dropped by alreadySeen in readNextDocument.
	 */
	private void refreshResultSet() throws SQLException, MongoSodaException 
	{
		if (rs != null)
			rs.close();
		List<List<StatementBinder>> bindsList = sqlStage.getBindValues();
		List<StatementBinder> binds = bindsList.get(0);
		// The cast assumes the first binder is a LogIdBinder; any other type raises
		// ClassCastException.
		LogIdBinder idBinder = (LogIdBinder)binds.get(0);
		idBinder.setLogId(maxLogId);
		
		int index = 0;
		for(StatementBinder binder : binds)
		{
			index = binder.bind((OraclePreparedStatement) pstmt, index);
		}
		rs = pstmt.executeQuery();
		refreshCount++;
	}
	
	/**
	 * Counts every query execution, including the first one made by prepare.
	 */
	long refreshCount = 0;
	
	public long getRefreshCount()
	{
		return refreshCount;
	}
	
	/**
	 * Returns null for an already-seen event so advanceResultSet keeps reading; otherwise it
	 * advances the position and replaces _id with the new token, which lets a client resume right
	 * after this event.
	 */
	private BsonDocument readNextDocument() throws SQLException, MongoSodaException 
	{
		OracleJsonDatum data = rs.getObject(1, OracleJsonDatum.class);
		
		BsonDocument bdoc = toBsonDocument(data);
		BsonValue logidValue = bdoc.get("_id");
		if (logidValue == null || !logidValue.isDocument())
			throw new MongoSodaException(MongoMessage.RR_CHANGESTREAM_MISSING_ID.get());
		LogId logId = LogId.fromEventId(logidValue.asDocument(), hasTransactionId);
		if (maxLogId.alreadySeen(logId, hasTransactionId))
			return null;
		else
			maxLogId = maxLogId.advanceTo(logId, hasTransactionId);
		bdoc.put("_id", new BsonDocument("_data", new BsonString(maxLogId.toResumeToken(factory, hasTransactionId))));
		
		return bdoc;
}

	/**
	 * Returns false only once the current result set is exhausted.
	 */
	private boolean advanceResultSet() throws SQLException, MongoSodaException
	{
		while (rs.next()) 
		{
			BsonDocument bdoc = readNextDocument();
			if (bdoc != null)
			{
				nextDocument = bdoc;
				rsState = RsState.ON_NEXT;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only CALL_NEXT reads rows. After a refresh that is also empty it detaches and returns false,
	 * and the next call reattaches because rs is then null.
	 */
	@Override
	public boolean hasNext() throws MongoSodaException 
	{
		switch(rsState)
		{
		case ON_NEXT :
		case NEXT_INVALID : 
			return true;
		case INVALID :
			return false;
		default:
			try
			{
				if (rs == null) // late attach
					attach();
				if (advanceResultSet())
					return true;
				else
				{
					refreshResultSet();
					if (advanceResultSet())
						return true;
					else
					{
						detach();
						return false;
					}
				}
			}
			catch(SQLException e)
			{
				// Instead of failing, switches to NEXT_INVALID so that nextInternal emits one
				// invalidate event.
				if (isInvalidationError(e))
				{
					detach();
					rsState = RsState.NEXT_INVALID;
					return true;
				}
				throw new MongoSodaException(e);
			}
		}
	}
	
	/**
	 * Releases the handler cursor, result set and statement, ignoring close errors. Each field is
	 * nulled, so repeated calls do nothing more and hasNext and attach see the detached state.
	 */
	private void detach() 
	{
		if (dbHandler != null)
		{
			dbHandler.closeCursor();
			dbHandler = null;
		}
		if (rs != null)
		{
			try {
				rs.close();
			} catch (SQLException e) {}
			finally { rs = null;}
		}
		if (pstmt != null)
		{
			try {
				pstmt.close();
			} catch (SQLException e) {
			} finally {pstmt = null; }
		}
	}

	/**
	 * Gets a handler by dbName, attaches and runs the query; any failure detaches again so no
	 * half-attached state remains.
	 */
	private void attach() throws MongoSodaException, SQLException 
	{
		if (dbHandler == null)
		{
			dbHandler = manager.getHandler(dbName);
			try
			{
				dbHandler.attachCursor();
				prepare(dbHandler.getConnection());
			}
			catch(MongoSodaException | SQLException | RuntimeException e)
			{
				detach();
				throw e;
			}
		}
	}

	private boolean isInvalidationError(SQLException e) 
	{
		return e.getErrorCode() == 942;  // ORA-00942: table or view does not exist
	}

	@Override
	public BsonDocument nextInternal() throws MongoSodaException 
	{
		if (!hasNext())
			return null;
		// This check comes after hasNext, which sets NEXT_INVALID when the view is gone, and moves
		// on to INVALID so the invalidate event is returned exactly once.
		if (rsState == RsState.NEXT_INVALID)
		{
			rsState = RsState.INVALID;
			return invalidEvent();
		}
		
		// Handing over the buffered event resets the state, so the next hasNext reads a new row.
		BsonDocument bdoc = nextDocument;
		nextDocument = null;
		rsState = RsState.CALL_NEXT;
		return bdoc;
	}

	/**
	 * Carries the current position with the invalid flag set, so its token still marks where the
	 * stream stopped.
	 */
	private BsonDocument invalidEvent()
	{
		BsonDocument doc = new BsonDocument();
		LogId invalidId = new LogId(
				maxLogId.scn(),
				maxLogId.xcn(),
				maxLogId.xid(),
				maxLogId.seenXid(),
				true);
		doc.put("_id", new BsonDocument("_data", new BsonString(invalidId.toResumeToken(factory, hasTransactionId))));
		long scn = maxLogId.scn();
		// The SCN's high 32 bits become the timestamp seconds and its low 32 bits the increment:
		// SCN 0x100000002 gives t 1, i 2.
		BsonTimestamp clusterTime = new BsonTimestamp((int)(scn >>> 32), (int)scn);
		doc.put("clusterTime", clusterTime);
		doc.put("operationType", new BsonString("invalidate"));
		
		return doc;
	}

	/**
	 * Converts OSON parser events into BSON bytes, then copies them into a mutable BsonDocument,
	 * because RawBsonDocument cannot be modified and readNextDocument replaces _id.
	 */
	private BsonDocument toBsonDocument(OracleJsonDatum datum) throws MongoSodaException 
	{
		BasicOutputBuffer outBuffer = new BasicOutputBuffer();
		BsonBinaryWriter writer = new BsonBinaryWriter(outBuffer);
		byte[] oson = datum.shareBytes();
		OracleJsonFactory factory = sqlStage.getContext().getJsonFactory();
		OracleJsonParser parser = factory.createJsonBinaryParser(ByteBuffer.wrap(oson));
		BsonOsonCodecFactory.writeEvents(parser, writer, true);
		parser.close();
		
		RawBsonDocument doc = new RawBsonDocument(outBuffer.toByteArray());
		BsonDocument doc2 = new BsonDocument();
		for(Map.Entry<String, BsonValue> e : doc.entrySet())
		{
			String key = e.getKey();
			BsonValue value = decodeClusterTime(key, e.getValue());
			doc2.put(key, value);
		}
		return doc2;
	}

	/**
	 * Only a top-level clusterTime with exactly the fields i and t, both int32, becomes
	 * BsonTimestamp(t, i); every other value is returned unchanged.
	 */
	private BsonValue decodeClusterTime(String key, BsonValue value) 
	{
		if ("clusterTime".equals(key) && value.isDocument())
		{
			BsonDocument doc = value.asDocument();
			if (doc.size() == 2 && doc.containsKey("i") && doc.containsKey("t")) 
			{
				BsonValue i = doc.get("i");
				BsonValue t = doc.get("t");
				if (i != null && t != null && i.isInt32() && t.isInt32())
				{
					BsonTimestamp timestamp = new BsonTimestamp(t.asInt32().intValue(), i.asInt32().intValue());
					return timestamp;
				}
				else
					return value;
			}
			else
				return value;
		}
		else
			return value;
	}

	/**
	 * Closes only the prepared statement; any failure is rethrown as an IOException.
	 */
	@Override
	protected void closeInternal() throws IOException 
	{
		try {
			if (pstmt != null)
				pstmt.close();
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * A non-positive value falls back to the configured cursor prefetch; while detached rs is null
	 * and nothing is set.
	 */
	@Override
	public void setPrefetch(int prefetch) throws MongoSodaException
	{
		try {
			if (rs != null)
				rs.setFetchSize(prefetch > 0 ? prefetch : conf().getCursorPrefetch());
		} catch (SQLException e) {
			throw new MongoSodaException(e);
		}
	}
	
	

	private MongoConfiguration conf() {
		return sqlStage.getContext().getConfiguration();
	}
	
	/**
	 * Exposes the current position as a resume token in the same format events carry.
	 */
	public String getMaxLogId()
	{
		return maxLogId.toResumeToken(factory, hasTransactionId);
	}
	
	/**
	 * CALL_NEXT needs a read, ON_NEXT holds a buffered event, NEXT_INVALID has an invalidate event
	 * pending, and INVALID has ended the stream.
	 */
	enum RsState
	{
		CALL_NEXT,
		ON_NEXT,
		NEXT_INVALID,
		INVALID;
	}
}
