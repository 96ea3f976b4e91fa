/*
 * Continues a stored cursor for the MongoDB getMore command. executeCmd reads the cursor number,
 * collection name and batch size from the command and logs them, then runFetch does the work.
 * runFetch looks the cursor up in the context's manager, checks that the collection, session and
 * permissions match, and locks the cursor. It then fills the response with the next batch, either
 * closing an exhausted cursor or keeping it alive. The cursor's own database, collection and SODA
 * handler replace the request's values, so later steps use the cursor's namespace.
 */
package oracle.ml;

import java.util.List;

import oracle.ml.agg.MongoCursorChangeStream;

import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;

public class MongoCmdGetMore extends MongoCmd implements CollectionCommand
{
  private String       dbName = null;
  private String       collName = null;
  private long         cursorNum = 0L;
  /**
   * A value of 0 means no limit; runFetch turns it into Integer.MAX_VALUE.
   */
  private int          batchSize = 0;

  public MongoCmdGetMore(MongoContext ctx)
  {
    super(ctx, CmdType.GETMORE);
  }

  public MongoCmdGetMore()
  {
    super(CmdType.GETMORE);
  }

  @Override
  void reset()
  {
    super.reset();
    dbName = null;
    collName = null;
    cursorNum = 0L;
    batchSize = 0;
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder bldr)
  {
    bldr.addText(MongoMessage.HLP_GETMORE.get());
    bldr.startExample();
    bldr.addArgument(subType.getName(), "<cursor number>");
    bldr.addArgument("collection", "<collection name>", false);
    bldr.addArgument("batchSize", "<number of rows>", true);
    bldr.endExample();
  }

  @Override
  public MongoCmdGetMore copy(MongoContext ctx)
  {
    return new MongoCmdGetMore(ctx);
  }

  @Override
  public String getCollectionName()
  {
    return collName;
  }

  @Override
  public String getDatabaseName()
  {
    return dbName;
  }

  @Override
  public void  executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> data)
    throws MongoSodaException
  {
    dbName = dbname;
    setSessionFromMsg(dbname, cmd);
    try
    {
      cursorNum = getLongValue(cmd, subType.getName(), true);
      collName = getStringValue(cmd, "collection", true);
      // When batchSize is missing it defaults to 0, so the batch returns all remaining rows.
      batchSize = BsonJsonUtils.getNumAsInt32(cmd, "batchSize", 0, true);
      getRequestLog().put("db", dbName)
                     .put("coll", collName)
                     .put("cursor", cursorNum);
    }
    catch (BsonInvalidOperationException exi)
    {
      throw new MongoSodaException(exi);
    }
    runFetch();
    response.makeCursorBody(true, false);
  }

  private void runFetch() throws MongoSodaException
  {
    if (batchSize == 0)
      batchSize = Integer.MAX_VALUE;
    MongoSodaManager  mgr = ctx.getSodaManager();
    MongoCursor cursor = mgr.getCursor(cursorNum);
    if (cursor == null)
      throw buildException(MongoMessage.RR_CURSOR_NOT_FOUND, Long.toString(cursorNum));
    // The collection check is skipped when the cursor recorded no collection name.
    String       curColl = cursor.getCollectionName();
    // The cursor's collection name may be absent.
    if (curColl != null)
    {
      if(!collName.equals(curColl))
        throw  buildException(MongoMessage.RR_INVALID_ARGUMENT, collName, "collection");
    }
    // The lock is taken before the try, so the unlock in finally runs only after locking
    // succeeded.
    if (!cursor.getLock(1))
      throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
    try
    {
      if (!cursor.checkSession(ctx.getCurrentSession()))
      {
        throw buildException(MongoMessage.RR_CURSOR_INVALID_ACCESS, Long.toString(cursorNum));
      }
      String schemaName = cursor.getSchemaName();
      long   privLevel = cursor.getPrivilegeLevel();
      // Permission is checked again only when the cursor has a schema and a nonzero privilege
      // level; find's responseFromCursor stores level 1.
      if ((schemaName != null) &&
            (privLevel != 0) &&
            (!checkPermission(schemaName, null, privLevel, false)))
        throw buildException(MongoMessage.RR_CURSOR_PERMISSION, Long.toString(cursorNum));
      long lastUse = cursor.getLastUsedTime();
      if (lastUse < 0)
        throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
      // The cursor is touched with the request start time before fetching, and touched again with
      // the current time if it stays open.
      cursor.touch(ctx.getExecStartTime());
      String curCollname = cursor.getCollectionName();
      if (curCollname != null)
        collName = curCollname;
      String dbname = cursor.getDatabaseName();
      if (dbname != null)
        dbName = dbname;
      sodaHandler = cursor.getSodaHandler();
      response.setNamespace(dbName + "." + collName);
      ctx.setCursorBusy(cursor);
      // A true result means the cursor is exhausted, so it is closed and the response reports
      // cursor id 0.
      if (response.fillFromCursor(cursor, batchSize, ctx))
      {
        mgr.closeCursor(cursorNum);
        response.setCursorInfo(0L, response.getFirstRowNumber());
      }
      else
      {
        cursor.touch(System.currentTimeMillis());
      }
      int size = response.getDocs().size();
      // An empty change-stream batch cancels the request log instead of logging n=0.
      if ((size == 0) && (cursor instanceof MongoCursorChangeStream)) {
        ctx.cancelRequestLog();
      } else {
        getRequestLog().put("n", size);
      }
    }
    finally
    {
      // This clears the busy mark set by setCursorBusy and unlocks the cursor, even when the fetch
      // throws.
      ctx.clearBusy();
      cursor.unlock();
    }
  }

}
