/*
 * Handles user-management commands, with one instance per command subtype. Only
 * _MERGEAUTHZCOLLECTIONS against the admin database succeeds, returning ok:1. Every other subtype
 * or database fails with a not-authorized error that names the subtype and ADMIN.
 */
package oracle.ml;

import java.util.List;

import org.bson.BsonDocument;

public class MongoCmdUser extends MongoCmd {
    
    String dbName = null;
    BsonDocument body = null;

    /**
     * Used by copy so that a context-bound instance keeps the template's subtype.
     */
    private MongoCmdUser(MongoContext ctx, MongoCmd.CmdType subType) {
        super(ctx, subType);
    }

    public MongoCmdUser(MongoCmd.CmdType subType) {
        super(subType);
    }

    @Override
    public boolean supportTxn() {
        return false;
    }

    @Override
    void reset() {
        super.reset();
        dbName = null;
    }

    @Override
    public void getCommandInfo(MongoContext.HelpBuilder bldr) {
        super.getCommandInfo(bldr);
    }

    @Override
    public MongoCmdUser copy(MongoContext ctx) {
        return new MongoCmdUser(ctx, subType);
    }

    @Override
    public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> data)
    throws MongoSodaException {
        // Lowercasing lets "Admin" or "ADMIN" match the "admin" check below.
        dbName = dbname.toLowerCase();
        if ( subType == CmdType._MERGEAUTHZCOLLECTIONS && "admin".equals(dbName) ) {
            body = response.initBody();
            body.put("ok", MongoContext.BSON_DOUBLE_ONE);
        } else {
            throw buildException(MongoMessage.RR_NOT_AUTHORIZED, subType.getName(), "ADMIN");
        }
        return;
    }
}
