/*
 * Holds state shared across the whole server: a wrapping counter that hands out blocks of reply
 * ids, a cursor-id counter that reseeds its high bits when its low 24 bits fill, and concurrent
 * maps of open cursors, active transactions and Mongo parameters. Cursors are registered with
 * putCursor and retired either directly through closeCursor or by cursorCheck, which closes those
 * idle longer than a timeout. checkTransactions likewise ends idle transactions on a supplied
 * executor. Static helpers convert between schema and database names, render stack traces and
 * create a codec factory from a class loaded by name when that class is present.
 */
package oracle.ml;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.json.common.DocumentCodecFactory;
import oracle.soda.rdbms.impl.cache.CacheOfDescriptorCaches;

import org.bson.BsonValue;

/**
 * Server-wide state of the Mongo server: reply ids, cursors and transactions.
 */
public class MongoServer {

	static final Logger LOG = Logger.getLogger(MongoServer.class.getName());
    
	/**
	 * Volatile, so the unlocked fast check in setMachineIdentity sees a value that another thread
	 * has set.
	 */
	private volatile byte[] mac_address = null;
	private long nodeID = 0;
	private long nodePort = 0;
    private MongoCommandLogger commandLogger = new MongoCommandLogger();
	
	MongoServer() {
		this.setMachineIdentity(null);
	}
	
	/**
	 * Only the first non-null address is kept, and later calls or null arguments leave it
	 * unchanged. The check is repeated under the lock so that two racing callers cannot both set
	 * it.
	 */
	public void setMachineIdentity(byte[] mac_address) {
		if (this.mac_address != null) return; // If we're already set then give up and do nothing.
		synchronized(this) {
			if (this.mac_address == null && mac_address != null)
				this.mac_address = mac_address;
		}
	}

	////////////////////////////////////////////////////////////////////////////

	private final AtomicInteger lastReplyId = new AtomicInteger( 0 );

   /**
    * Reset the ID stream so that it starts from 0.
    */
   public synchronized void resetReplyId( int oldValue ) {
		// Resets only if the counter has not already dropped below oldValue, so a wrap already
		// done by another thread is not undone.
		if ( oldValue <= lastReplyId.get() ) lastReplyId.set( 0 );
	}
	
   /**
    * Get an id for the new reply.
    */
	public int assignReplyId( int blockSize ) {
	    // Reserves blockSize ids at once and returns the first one: with the counter at 10 and
	    // blockSize 5 it becomes 15, and ids 10 to 14 belong to the caller. Once the counter
	    // reaches 2,000,000,000 it is set back to 0, by compareAndSet or, if another thread moved
	    // it first, by resetReplyId; the caller still gets its reserved block.
	    int nextReplyId = lastReplyId.addAndGet( blockSize );
		if ( nextReplyId < 2000000000 ) return nextReplyId - blockSize;       // fast case
		if ( lastReplyId.compareAndSet( nextReplyId, 0 ) ) return nextReplyId - blockSize;
		
		resetReplyId( nextReplyId );
		
		return nextReplyId - blockSize;
	}

	////////////////////////////////////////////////////////////////////////////

	private final ConcurrentHashMap<Long,MongoCursor> cursors = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String,MongoTransaction> transactions = new ConcurrentHashMap<>();
	final ConcurrentHashMap<String,BsonValue> mongoParameters = new ConcurrentHashMap<>();
	private final AtomicLong lastCursorID = new AtomicLong( 0 );

    /**
     * Get an id for a new cursor.
     */
	public long assignCursor() {
		// When the low 24 bits reach 0xffffff the counter is reseeded, but the number that
		// triggered the reseed is still returned.
		long cursorNum = lastCursorID.incrementAndGet();
    	if ( (cursorNum & 0x00ffffff) >= 0x00ffffff ) initCursorID( cursorNum );
    	
		return cursorNum;
	}
	private void initCursorID( long oldValue ) {
		// With a node port, the seed is the port shifted above the low 24 bits and ORed with
		// nodeID. Otherwise it is the current milliseconds divided by 1024, kept to 16 bits,
		// shifted the same way and ORed with nodeID.
		long start = nodePort;
		if ( start != 0 ) {
			start = (start << 24) | nodeID;
		} else {
			start = System.currentTimeMillis() >> 10;		// divide by 1024 and round down
			start &= 0xffff;
			start <<= 24;
			start |= nodeID;
		}
		// compareAndSet applies the seed only if no other thread has moved the counter on from
		// oldValue.
		if ( !lastCursorID.compareAndSet( oldValue, start ) ) return;	// to be sure we don't slide backwards
	}
	
    public void putCursor( MongoCursor cursor ) {
    	// A duplicate number still replaces the earlier cursor in the map; the clash is only
    	// logged at severe, with a stack trace.
    	MongoCursor old = cursors.put( cursor.getNumber(), cursor );
    	if ( old != null ) {
    		LOG.severe( renderException( 
    			new IllegalStateException("REPLACED EXISTING CURSOR " + cursor.getNumber() + " " + old.getNumber() ))
    		);
    	}
    }
    public MongoCursor getCursor( long cursornum ) { return cursors.get( cursornum ); }
    public MongoCursor removeCursor( long cursornum ) { return cursors.remove( cursornum ); }
    public int getCursorCount() { return cursors.size(); }
    
    public void putTransaction( MongoTransaction session ) { transactions.put(session.getSessionKey(), session); }
    public MongoTransaction getTransaction(String key) { return transactions.get(key); }
    public MongoSession removeTransaction(String key) {return transactions.remove(key);}
    public ConcurrentHashMap<String,MongoTransaction> getTransactions() {return transactions;}
    
    /**
     * Close and remove a cursor.
     */
    public MongoCursor closeCursor( long cursornum ) throws IOException {
    	// Removing before closing means concurrent calls for the same number find the cursor at
    	// most once, and a missing cursor yields null.
    	MongoCursor cursor = removeCursor( cursornum );
		if ( cursor != null ) {
			cursor.close();
		}
		return cursor;
	}

    /**
     * Convert schema name into Mongo-style database name.
     */
    public static String dbFromSchema( String schemaName ) { return schemaName.toLowerCase(Locale.ROOT); }
    /**
     * Locale.ROOT keeps the case mapping independent of the JVM's default locale.
     */
    public static String schemaFromDb( String dbName ) { return dbName.toUpperCase(Locale.ROOT); }

    /**
     * Clear out the table descriptors.
     */
    public void clearDescriptors( MongoSharedServices shared ) {
	    CacheOfDescriptorCaches dcache = shared.getCacheOfDescriptorCaches();
	    // A null cache leaves nothing to clear.
	    if ( dcache != null ) dcache.clear();
	}

    /**
     * Clear out the table descriptors.
     */
    public void clearDescriptors( MongoSharedServices shared, String dbname ) {
        CacheOfDescriptorCaches dcache = shared.getCacheOfDescriptorCaches();
	    if ( dcache != null ) dcache.clear( dbname );
	}

    public List<MongoCursor> listCursors() {
        // Returns a new list copied from the map's weakly consistent values view, or an immutable
        // empty list when no cursors exist.
        ArrayList<MongoCursor> results = null;
        for ( MongoCursor cursor : cursors.values() ) {
            if ( results == null ) { results = new ArrayList<>(); }
            results.add(cursor);
        }

        if ( results == null ) { return Collections.emptyList(); }
        else { return results; }
    }

	/**
	 * Check and close expired cursors.
	 */
	public void cursorCheck( MongoSharedServices shared, long timeout ) {
		long currTime = System.currentTimeMillis();

		//
		// Get a list of expired cursors.
		//
		ArrayList<MongoCursor> killList = null;
		for ( MongoCursor cursor : listCursors() ) {
			long lastUsedTime = cursor.getLastUsedTime();
			// A negative last-used time exempts a cursor from expiry.
			if ( lastUsedTime < 0 ) { continue; }
			if ( currTime - lastUsedTime > timeout ) {
				if ( killList == null ) { killList = new ArrayList<>(); }
				killList.add(cursor);
			}
		}
		if ( killList == null ) { return; }

		//
		// Kill the idle cursors
		//
		for ( MongoCursor cursor : killList ) {
			long cursorNum = cursor.getNumber();
			long lastUsedTime = cursor.getLastUsedTime();
			if ( lastUsedTime < 0 ) { continue; }

			// When getLock(0) returns false the cursor is skipped and left for a later check.
			if ( cursor.getLock( 0 ) ) {
				try {
					// Closing an already closed cursor has no side effects.
					// Strictly speaking, it should be benign to close the
					// cursor even though it is not the version that timed
					// out. However, since the cursor closing does not include
					// versioning, it makes sense to double check the version
					// to ensure that it really is a cursor that is expired.
					if ( lastUsedTime == cursor.getLastUsedTime() ) {

						// closeCursor returns null if another thread has already removed the
						// cursor, so only cursors actually closed here are logged.
						MongoCursor closedCursor = closeCursor(cursorNum);

						if ((closedCursor != null) && LOG.isLoggable(Level.FINE)) {
							LOG.fine("Expired cursor " + Long.toString(cursorNum));
						}
					}
				} catch (IOException e) {
					LOG.warning(e.getMessage());
				} finally {
					cursor.unlock();
				}
			}
		}
	}

	/**
	 * Each transaction whose time since getExpiredTime exceeds timeout is removed from the map at
	 * once through the iterator, while endTransaction(false) runs later on the executor and any
	 * failure there is only logged.
	 */
	public void checkTransactions( MongoSharedServices shared, Executor executor, long timeout) throws MongoSodaException {
		long currTime = System.currentTimeMillis();
		
		Iterator<Map.Entry<String, MongoTransaction>> iterator = transactions.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, MongoTransaction> entry = iterator.next();
			MongoTransaction session = entry.getValue();
			long expiredTime = session.getExpiredTime();
			if ( currTime - expiredTime > timeout) {
				executor.execute( () -> {  try {
					session.endTransaction(false);
				} catch (MongoSodaException e) {
					LOG.severe(e.getMessage()); 
				}}
			);
			iterator.remove();	       
			}
		}
	}
   
	public List<String> getDatabaseNames(MongoSharedServices shared, MongoAccessLog.RequestLog log ) throws MongoSodaException {
        // Each user name from the database services is lowercased into a database name, and a null
        // or empty list is returned unchanged.
        List<String> names = shared.getDatabaseServices().getUsers(log);
        if ( names != null ) {
            int sz = names.size();
            if ( sz > 0 ) {
                ArrayList<String> db_names = new ArrayList<>( sz );
                for( String poolName : names ) { db_names.add( dbFromSchema( poolName ) ); }
                names = db_names;
            }
        }
	    return names;
	}

	////////////////////////////////////////////////////////////////////////////

	private final long serverStartTime = System.nanoTime();

	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Grab a transcoder class, pulled in through Class.forName.
	 * Null if the class is not available.
	 */
	private static final Class<? extends DocumentCodecFactory> TRANSCODER_CLASS;
	static {
		// Resolved once when the class loads; if the named class is absent, TRANSCODER_CLASS stays
		// null and no codec factory can be made.
		Class<? extends DocumentCodecFactory> codecClass;
		try {
			codecClass = (Class<? extends DocumentCodecFactory>)
				Class.forName("oracle.ml.oson.BsonOsonCodecFactory").asSubclass(DocumentCodecFactory.class);
		} catch (ClassNotFoundException e ) {
			codecClass = null;
		}
		TRANSCODER_CLASS = codecClass;
	}

	public long getStartTimeNanos() { return serverStartTime; }
	
	public static String renderException( Throwable ex ) {
		StringWriter writer = new StringWriter();
		PrintWriter pwriter = new PrintWriter( writer );
		// Captures the full stack trace, including any causes, as one string for logging.
		ex.printStackTrace( pwriter );
		pwriter.close();
		
		return writer.toString();
	}
	
	public static DocumentCodecFactory createTranscoderFactory() {
		DocumentCodecFactory codecFactory = null;

		// Returns null when the class is missing or its no-argument constructor throws, and such a
		// failure is logged only at fine.
		try {
			if ( TRANSCODER_CLASS != null ) {
				codecFactory = TRANSCODER_CLASS.getDeclaredConstructor().newInstance();
			}
            } catch (Exception e) {
                LOG.fine( e.getMessage() );
            }

		return codecFactory;
	}

	public MongoCommandLogger getCommandLogger() { return commandLogger; }
}
