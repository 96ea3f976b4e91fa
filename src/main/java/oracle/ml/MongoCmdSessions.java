/*
 * Runs the logical session and transaction commands. The server keeps a map of open transactions
 * keyed by the hex form of a session id. Ending or killing a session removes its key from that map
 * and rolls back the entry if it is a transaction, while startSession only creates a session
 * through the context and returns its id as a UUID binary. commitTransaction and abortTransaction
 * hand the command to the manager and are the only subtypes that run inside a transaction; every
 * successful path adds ok: 1.0.
 */
package oracle.ml;

import java.util.ArrayList;
import java.util.List;

import oracle.json.util.ByteArray;

import org.bson.BsonArray;
import org.bson.BsonBinary;
import org.bson.BsonBinarySubType;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonValue;

/**
 * Logical sessions and transactions: startSession, endSessions, refreshSessions, killSessions,
 * killAllSessions, killAllSessionsByPattern, commitTransaction and abortTransaction. A session
 * holds server state only while it has a transaction open.
 */
public class MongoCmdSessions extends MongoCmd {

    /**
     * Lifetime of an idle logical session, also told by hello.
     */
    static final int SESSION_TIMEOUT_MINUTES = 30;

    private MongoCmdSessions(MongoContext ctx, CmdType subType) {
        super(ctx, subType);
    }

    public MongoCmdSessions(CmdType subType) {
        super(subType);
    }

    @Override
    public MongoCmdSessions copy(MongoContext ctx) {
        return new MongoCmdSessions(ctx, subType);
    }

    /**
     * Only the commands that end a transaction run inside one.
     */
    @Override
    protected boolean supportTxn() {
        return subType == CmdType.COMMITTRANSACTION || subType == CmdType.ABORTTRANSACTION;
    }

    @Override
    public void getCommandInfo(MongoContext.HelpBuilder bldr) {
        if (subType == CmdType.COMMITTRANSACTION) {
            bldr.addText(MongoMessage.HLP_COMMITTRANSACTION.get());
        } else if (subType == CmdType.ABORTTRANSACTION) {
            bldr.addText(MongoMessage.HLP_ABORTTRANSACTION.get());
        } else {
            super.getCommandInfo(bldr);
        }
    }

    @Override
    public void executeCmd(String dbName, BsonDocument cmd, List<BsonDocument> data) throws MongoSodaException {
        BsonDocument body = response.initBody();
        try {
            switch (subType) {
                case STARTSESSION: {
                    // The reply has the form {id: {id: <UUID binary>}, timeoutMinutes: 30}, the
                    // shape clients send back as a session id.
                    MongoSession session = ctx.createSession(dbName);
                    body.put("id", new BsonDocument("id",
                        new BsonBinary(BsonBinarySubType.UUID_STANDARD, session.getSessionId())));
                    body.put("timeoutMinutes", new BsonInt32(SESSION_TIMEOUT_MINUTES));
                    break;
                }
                case ENDSESSIONS:
                case KILLSESSIONS:
                    // End and kill act the same: the open transaction of each listed session is
                    // rolled back, and an id with no open transaction is ignored.
                    for (String key : sessionKeys(cmd)) {
                        endSession(key);
                    }
                    break;
                case REFRESHSESSIONS:
                    // sessions hold no server state to keep alive
                    break;
                case KILLALLSESSIONS:
                case KILLALLSESSIONSBYPATTERN:
                    // Only a root login may end every session; the pattern variant is handled the
                    // same way.
                    if (ctx.getRootLogin() == null) {
                        throw buildException(MongoMessage.RR_NOT_AUTHORIZED, subType.getName(), MongoContext.ADMIN_DB);
                    }
                    // The keys are copied first because endSession removes entries from the map
                    // that is being walked.
                    for (String key : new ArrayList<>(ctx.getSharedServices().getMongoServer().getTransactions().keySet())) {
                        endSession(key);
                    }
                    break;
                case COMMITTRANSACTION:
                    // true commits the transaction named by the command, false rolls it back.
                    mgr.endTransaction(cmd, true);
                    break;
                case ABORTTRANSACTION:
                    mgr.endTransaction(cmd, false);
                    break;
                default:
                    throw buildException(MongoMessage.RR_NOT_IMPLEMENTED, subType.getName());
            }
        } catch (BsonInvalidOperationException e) {
            throw new MongoSodaException(e);
        }
        body.put("ok", MongoContext.BSON_DOUBLE_ONE);
    }

    /**
     * The keys of the sessions listed as [{id: UUID}, ...] under the command name.
     */
    private List<String> sessionKeys(BsonDocument cmd) throws MongoSodaException {
        // The array under the command name is required; each item must be a document with a binary
        // id.
        BsonArray list = getArrayField(cmd, subType.getName(), true);
        List<String> keys = new ArrayList<>(list.size());
        for (BsonValue item : list) {
            if (!item.isDocument() || !item.asDocument().isBinary("id")) {
                throwInvalidType(item, subType.getName());
            }
            // The raw id bytes become a hex string, the form used as the key of the transaction
            // map.
            keys.add(ByteArray.rawToHex(item.asDocument().getBinary("id").getData()));
        }
        return keys;
    }

    /**
     * Rolls back the open transaction of a session, if any.
     */
    private void endSession(String key) throws MongoSodaException {
        // removeTransaction may return null or a session that is not a transaction; only a
        // transaction is rolled back.
        MongoSession session = ctx.getSharedServices().getMongoServer().removeTransaction(key);
        if (session instanceof MongoTransaction) {
            ((MongoTransaction) session).endTransaction(false);
        }
    }
}
