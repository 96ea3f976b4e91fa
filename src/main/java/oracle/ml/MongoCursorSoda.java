/*
 * Adapts a SODA OracleCursor to the MongoCursor contract, converting each fetched document to BSON
 * and remembering its key.
 */
package oracle.ml;

import java.io.IOException;

import oracle.soda.OracleCursor;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.rdbms.impl.OracleCursorImpl;

import org.bson.BsonDocument;

/**
 * <p>
 * Class MongoCursorSoda is a subclass of MongoCursor. It wraps a SODA cursor.
 * </p>
 */
public class MongoCursorSoda extends MongoCursor {
	private volatile OracleCursor cursor;
	private String lastKey;

	public MongoCursorSoda(long cursorID, String collName, MongoSodaHandler dbHandler, OracleCursor cursor) {
		super(cursorID, collName, dbHandler);
		this.cursor = cursor;
		this.lastKey = null;
	}

	public String getLastKey() { return lastKey; }

	@Override
	public BsonDocument nextInternal() throws MongoSodaException {
		try {
			BsonDocument bdoc = null;
			OracleDocument odoc = cursor.next();
			if (odoc != null) {
				bdoc = jsonToBson(odoc);
				// Updated only when a document is returned, so at end of data it still names the
				// last document delivered.
				lastKey = odoc.getKey();
			}
			return bdoc;
		} catch (OracleException e) {
			throw new MongoSodaException(e);
		}
	}
	
	@Override
	public boolean hasNext() throws MongoSodaException {
		try {
			return (cursor.hasNext());
		} catch (OracleException e) {
			throw new MongoSodaException(e);
		}
	}

	@Override
	protected void closeInternal() throws IOException {
		cursor.close();
		cursor = null;
	}

	/**
	 * The SODA fetch size is not adjusted here; the call has no effect.
	 */
	@Override
	public void setPrefetch(int prefetch) throws MongoSodaException { }


	/**
	 * Reads the volatile field once, so a concurrent close cannot null it between the check and
	 * the cast. A null cursor or another cursor type yields null.
	 */
	public String getSqlId() {
		OracleCursor c = cursor;
		return (c instanceof OracleCursorImpl) ? ((OracleCursorImpl)c).getSqlId() : null;
	}

}
