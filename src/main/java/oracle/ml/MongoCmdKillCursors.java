/*
 * Runs killCursors for one named collection by reading an array of int64 cursor ids and sorting
 * each into cursorsKilled, cursorsNotFound or cursorsAlive in the response. A cursor is closed
 * only if the cursor manager knows it, it belongs to the named collection, and the permission
 * check against its owning schema passes. Every id is validated before any cursor is looked up or
 * closed.
 */
package oracle.ml;

import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt64;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonValue;

class MongoCmdKillCursors extends MongoCmd {

    public MongoCmdKillCursors(MongoContext ctx) {
        super(ctx, MongoCmd.CmdType.KILLCURSORS);
    }

    public MongoCmdKillCursors() {
        super(MongoCmd.CmdType.KILLCURSORS);
    }

    @Override
    public void getCommandInfo(MongoContext.HelpBuilder bldr) {

        bldr.addText(MongoMessage.HLP_KILLCURSORS.get());
        bldr.startExample();
        bldr.addArgument(subType.getName(), "<collection name>");
        bldr.addArgument("cursors", "[<cursor number>, ...]");
        bldr.endExample();
    }

    @Override
    public MongoCmdKillCursors copy(MongoContext ctx) {
        return new MongoCmdKillCursors(ctx);
    }

    @Override
    public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> data)
    throws MongoSodaException {

        // The body is created first; the four result arrays and ok:1 are added only after every id
        // has been handled.
        BsonDocument result = response.initBody();

        // A given cursor can only be killed through the collection it belongs to.
        setSessionFromMsg(dbname, cmd);

        try {
            String collName = getStringValue(cmd, subType.getName(), true);
            BsonArray arr = getArrayField(cmd, "cursors", true);
            int sz = arr.size();
            if ( sz == 0 ) {
                throw buildException(MongoMessage.RR_EMPTY_ARGUMENT, "cursors",
                    subType.getName());
            }

            BsonArray cursorsKilled = new BsonArray();
            BsonArray cursorsNotFound = new BsonArray();
            BsonArray cursorsAlive = new BsonArray();
            BsonArray cursorsUnknown = new BsonArray();

            // All entries are type-checked before the kill loop, so for [5L, "x"] the command
            // throws and cursor 5 stays open.
            BsonInt64[] cursorNumbers = new BsonInt64[sz];

            for ( int i = 0; i < sz; i++ ) {
                BsonValue curVal = arr.get(i);
                if ( !curVal.isInt64() ) {
                    throwInvalidType(curVal, "cursors");
                }
                cursorNumbers[i] = curVal.asInt64();
            }

            getRequestLog().put("cursor", cursorNumbers);

            for ( int i = 0; i < sz; i++ ) {
                BsonInt64 bcnum = cursorNumbers[i];
                long cursorNum = bcnum.longValue();

                MongoCursor cursor = mgr.getCursor(cursorNum);
                // This permission value applies to cursors with a collection name; cursors without
                // one use the different value set below.
                long perm = 524288L;

                if ( cursor == null ) {
                    cursorsNotFound.add(bcnum);
                    continue;
                }

                // If the cursor is from a command cursor, such as
                //   db.listCollections().nextObject()
                String cursorCollectionName = cursor.getCollectionName();
                // The permission check uses the cursor's own collection name, which stays null for
                // a system cursor even after matching falls back to the system collection name.
                String permCollectionName = cursorCollectionName;
                if ( cursorCollectionName == null ) {
                    perm = 17179869184L;
                    cursorCollectionName = cursor.getSystemCollectionName();
                    if ( cursorCollectionName == null ) {
                        cursorsNotFound.add(bcnum);
                        continue;
                    }
                }

                // A cursor from another collection is reported as not found rather than failing
                // the command.
                if ( !cursorCollectionName.equals(collName) ) {
                    cursorsNotFound.add(bcnum);
                    continue;
                }

                // check permission against the cursor's owner
                String owner = cursor.getSchemaName();
                // A denied cursor is listed as alive instead of making the whole command fail.
                boolean permitted = checkPermission(owner, permCollectionName, perm, false);
                if ( !permitted ) {
                    cursorsAlive.add(bcnum);
                    continue;
                }

                // permissions validated, kill it.
                boolean success = mgr.closeCursor(cursorNum);
                // If closeCursor returns false, the cursor is reported as alive.
                if ( success ) {
                    cursorsKilled.add(bcnum);
                } else {
                    cursorsAlive.add(bcnum);
                }
            }

            result.put("cursorsKilled", cursorsKilled);
            result.put("cursorsNotFound", cursorsNotFound);
            result.put("cursorsAlive", cursorsAlive);
            result.put("cursorsUnknown", cursorsUnknown);

        } catch (BsonInvalidOperationException e) {
            throw new MongoSodaException(e);
        }
        // ok:1 is set only when the loop finishes; any exception above leaves the body without it.
        result.put("ok", MongoContext.BSON_DOUBLE_ONE);
        return;
    }
}
