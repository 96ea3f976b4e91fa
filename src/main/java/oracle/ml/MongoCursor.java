/*
 * Common base for server-side cursors, holding the cursor's identity, owning session, privilege
 * level, a running count of rows returned, a last-used timestamp and a lock that serializes use.
 * Subclasses supply fetching through nextInternal and hasNext. next wraps nextInternal to advance
 * the row counter, and jsonToBson gives subclasses a shared document-to-BSON conversion. close
 * takes the lock, releases the handler's resources and marks the cursor closed by setting the
 * last-used time to -1.
 */
package oracle.ml;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import oracle.soda.OracleDocument;
import oracle.soda.OracleException;

import org.bson.BsonDocument;

/**
 * <p>
 * An abstract class that holds cursor data
 * </p>
 */
public abstract class MongoCursor implements Closeable {
	public final static int NO_WAIT = 0;
	public final static int WAIT_INDEFINITELY = -1;
	public final static int SHORT_WAIT = 1;
	
	protected MongoSodaHandler dbHandler = null;
	private MongoSession session = null;
	private final long cursorID;
	private final String collName;
	private String dbName;
	private final String schemaName;
	private String systemCollName; // system collection name if any
	private long nextRowNum = 0;
	private boolean removeKeys = false;
	private boolean missingKeys = false;
	private long privilegeLevel = 0;
	private volatile long lastUsedTime = 0;
	private final ReentrantLock lock = new ReentrantLock();

	protected MongoCursor(long cursorID, String collName, MongoSodaHandler dbHandler) {
		this.cursorID = cursorID;
		this.dbHandler = dbHandler;
		this.collName = collName;
		this.dbName = dbHandler.getDefaultDbName();
		this.schemaName = dbHandler.getDefaultSchemaName();
		this.touch(System.currentTimeMillis());
	}

	/**
	 * Builds a cursor with no handler, collection or database, so jsonToBson throws EX_INTERNAL
	 * and closing skips the handler calls.
	 */
	protected MongoCursor(long cursorID, String schemaName) {
		this.cursorID = cursorID;
		this.collName = null;
		this.dbName = null;
		this.schemaName = schemaName;
		this.touch(System.currentTimeMillis());
	}

	public void setSession(MongoSession sess) { session = sess; }

	/**
	 * The same reference, two nulls included, matches; exactly one null does not; otherwise equals
	 * decides.
	 */
	public boolean checkSession(MongoSession sess) {
		if (session == sess)
			return true;
		if (session == null || sess == null)
			return false;
		return session.equals(sess);
	}

	public void setPrivilegeLevel(long lvl) { privilegeLevel = lvl; }

	public long getPrivilegeLevel() { return privilegeLevel; }

	public void setKeyRemoval(boolean removeKeys) { this.removeKeys = removeKeys; }

	public void setKeyMissing(boolean missingKeys) { this.missingKeys = missingKeys; }

	public void setFirstRowNumber(long offset) { nextRowNum = offset; }

	public MongoSodaHandler getSodaHandler() { return dbHandler; }

	public long getNumber() { return cursorID; }

	public String getCollectionName() { return collName; }

	public String getDatabaseName() { return dbName; }

	public void setDatabaseName(String db) { dbName = db; }

	public String getSchemaName() { return schemaName; }

	public String getSystemCollectionName() { return systemCollName; }

	void setSystemCollectionName(String name) { systemCollName = name; }

	public long getNextRowNumber() { return nextRowNum; }

	/**
	 * With removeKeys set, the key is dropped and null is passed on, and the handler is told to
	 * omit keys whenever they are removed or missing. A null conversion result becomes the shared
	 * EMPTY_DOCUMENT when there is no key, or else a new document holding only the key.
	 */
	protected BsonDocument jsonToBson(OracleDocument odoc) throws OracleException, MongoSodaException {
		String key = removeKeys ? null : odoc.getKey();
		if (dbHandler == null) {
			throw new MongoSodaException(MongoMessage.EX_INTERNAL);
		}
		BsonDocument bdoc = dbHandler.convertDocumentToBson(odoc, key, removeKeys || missingKeys);
		if (bdoc == null) {
			if (key == null) {
				return MongoContext.EMPTY_DOCUMENT;
			}
			bdoc = new BsonDocument();
			BsonJsonUtils.insertKey(bdoc, key);
		}
		return bdoc;
	}

	/**
	 * The counter moves only when a document comes back, so a null end-of-data result leaves it
	 * unchanged; setFirstRowNumber seeds its start.
	 */
	public final BsonDocument next() throws MongoSodaException {
		BsonDocument next = nextInternal();
		if (next != null)
			++nextRowNum;
		return next;
	}
	
	public abstract BsonDocument nextInternal() throws MongoSodaException;
	
	public abstract boolean hasNext() throws MongoSodaException;
	
	public abstract void setPrefetch(int prefetch) throws MongoSodaException;

	public void touch(long tstamp) { lastUsedTime = tstamp; }

	public long getLastUsedTime() { return lastUsedTime; }

	/**
	 * Releases one hold, and only for the thread that owns the lock, so callers may invoke it
	 * whether or not getLock succeeded. A reentrant double acquire needs two calls.
	 */
	public void unlock() {
		if (lock.isHeldByCurrentThread())
			lock.unlock();
	}

	/**
	 * A negative wait blocks until the lock is free, NO_WAIT tries once, and a positive value
	 * waits that many milliseconds. An interrupt during the timed wait counts as failure.
	 */
	public boolean getLock(int waitTime) {
		if (waitTime < 0) {
			lock.lock();
			return true;
		} else {
			boolean gotLock;
			try {
				if (waitTime == NO_WAIT)
					gotLock = lock.tryLock();
				else
					gotLock = lock.tryLock(waitTime, TimeUnit.MILLISECONDS);
			} catch (java.lang.InterruptedException ex) {
				gotLock = false;
			}
			return gotLock;
		}
	}
	
	protected abstract void closeInternal() throws IOException;

	/**
	 * Unlike close, this neither takes the lock nor calls closeIfUnmanaged, and it resets the
	 * consumer group before closing the handler cursor.
	 */
	public void txnClose() throws IOException {
		if (dbHandler != null) {
			dbHandler.setToDefaultConsumerGroup();
			dbHandler.closeCursor();
		}
		lastUsedTime = -1;
		closeInternal();
	}

	@Override
	public void close() throws IOException {
		try {
			getLock(MongoCursor.WAIT_INDEFINITELY);
			if (dbHandler != null) {
				dbHandler.closeCursor();
				dbHandler.closeIfUnmanaged();
				dbHandler.setToDefaultConsumerGroup();
			}
			closeInternal();
			// The value -1 marks the cursor as closed for readers of getLastUsedTime.
			lastUsedTime = -1;
		} finally {
			unlock();
		}
	}
	
}
