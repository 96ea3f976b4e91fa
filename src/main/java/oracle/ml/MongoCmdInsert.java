/*
 * Runs the insert command by reading the target collection and the documents to insert, checking
 * permissions and preparing the SODA handler and collection, converting each BSON document to an
 * OracleDocument, and inserting the whole batch in one call. executeCmd parses and validates the
 * input into the dbName, collName and documents fields, then hands off to runInsert, which reads
 * them back. The response body gets either the inserted count or an error entry with a count of
 * zero. reset clears the per-command fields so a reused instance does not carry values from a
 * previous command.
 */
package oracle.ml;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import oracle.soda.OracleDocument;

import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonType;

/**
 * Handles the mongo 'insert' command. The following syntax is supported:
 * <p>
 * { insert: <b>collection-name</b>,
 *   documents: [ <b>document-list</b> ]
 * }
 * <p>
 * 
 *
 */
class MongoCmdInsert extends MongoCmd implements CollectionCommand {

    String dbName;
    String collName;

    boolean continueOnError;

    /**
     * Holds the "documents" array from the command, or, when that field is absent, the separate
     * document sequence passed to executeCmd.
     */
    List<BsonDocument> documents;

    public MongoCmdInsert(MongoContext ctx) {
        super(ctx, MongoCmd.CmdType.INSERT);
    }

    // For template only
    public MongoCmdInsert() {
        // A template instance has no context; copy(ctx) builds the context-bound instances that
        // actually execute.
        super(MongoCmd.CmdType.INSERT);
    }

    @Override
    void reset() {
        super.reset();
        dbName = null;
        collName = null;
        documents = null;
        continueOnError = false;
    }

    public String getCollection() {
        return collName;
    }

    @Override
    public String getDatabaseName() {
        return dbName;
    }

    @Override
    public String getCollectionName() {
        return collName;
    }

    @Override
    public void getCommandInfo(MongoContext.HelpBuilder bldr) {
        bldr.addText(MongoMessage.HLP_INSERT.get());
        bldr.startExample();
        bldr.addArgument(subType.getName(), "<collection name>");
        bldr.addArgument("documents", "[...]");
        bldr.endExample();
    }

    @Override
    public MongoCmdInsert copy(MongoContext ctx) {
        return new MongoCmdInsert(ctx);
    }

    @Override
    public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> data)
        throws MongoSodaException {

        dbName = dbname;

        setSessionFromMsg(dbname, cmd);

        try {
            collName = getStringValue(cmd, subType.getName(), true);
            // The inline "documents" field takes precedence, and the data sequence is used only
            // when that field is missing.
            documents = getDocuments(cmd, "documents", true);
            if ( documents == null ) {
                documents = data;
            }

            // A null list means both sources were missing, and an empty list is rejected
            // separately, so runInsert always gets at least one document.
            if ( documents == null ) {
                throw buildException(MongoMessage.RR_MISSING_ARGUMENT,
                    "documents", subType.getName());
            }
            if ( documents.size() == 0 ) {
                throw buildException(MongoMessage.RR_EMPTY_ARGUMENT, "documents",
                    subType.getName());
            }

        } catch (BsonInvalidOperationException e) {
            // BSON type errors raised while reading the command are rethrown wrapped in
            // MongoSodaException.
            throw new MongoSodaException(e);
        }
        runInsert(response.initBody());
    }

    private void runInsert(BsonDocument body) throws MongoSodaException {

        getRequestLog()
            .put("db", dbName)
            .put("coll", collName);

        boolean idMissing = false;
        try {
            // A failure here is rethrown only if no handler was set; if sodaHandler is already
            // non-null, the exception is dropped and the insert goes on with that handler.
            setHandlerWithCreateDb(dbName, true);
        } catch (MongoSodaException e) {
            if ( sodaHandler == null ) throw e;
        }

        // Check for insert permissions
        checkPermission(collName, 2L);

        // setCollection returns false when the collection does not exist, and only that case needs
        // the extra checks below.
        if ( !sodaHandler.setCollection(collName, subType.getName(), getSchema(dbName)) ) {
            // Collection doesn't exist; creating it is not allowed inside a
            // transaction and needs the create permission.
            if ( ctx.isInTransaction() ) {
                throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR,
                    "Create collection not supported in transaction");
            }
            checkPermission(collName, 1024L);
        }

        // Force creation of metadata at the Oracle level; don't wait until
        // we have documents.
        sodaHandler.forceCreate(subType.getName(), getSchema(dbName));

        int ndocs = (documents == null) ? 0 : documents.size();
        ArrayList<OracleDocument> odocs = new ArrayList<>(ndocs);

        // Normal path: just convert BSON to JSON.
        for ( int i = 0; i < ndocs; i++ ) {

            BsonDocument doc = documents.get(i);
            OracleDocument odoc;

            // For the normal path, the key taken from the document becomes the SODA key, and
            // removeOldKey is true only when no key could be extracted.
            if ( !sodaHandler.isCollectionDualvBasedOrMatColumn()) {
                String soid = BsonJsonUtils.extractKey(doc);
                boolean removeOldKey = (soid == null);
                odoc = sodaHandler.convertBsonToDocument(ctx, doc, soid, removeOldKey);
            } else {

                // Kind of a special case to check for invalid doc
                if ( doc.containsKey("_id") ) {
                    // An array _id is rejected, while a null or absent _id sets idMissing; the
                    // flag is never reset inside the loop, so one such document makes it true for
                    // the whole batch passed to putDocuments.
                    if ( doc.get("_id").getBsonType() == BsonType.ARRAY ) {
                        throw buildException(MongoMessage.RR_INVALID_ID_TYPE);
                    }
                    if ( doc.get("_id").getBsonType() == BsonType.NULL ) {
                        idMissing = true;
                    }
                } else {
                    idMissing = true;
                }
                odoc = sodaHandler.convertBsonToDocument(ctx, doc, (String)null, false);
            }
            odocs.add(odoc);
        }

        int count;

        try {
            count = odocs.size();
            if ( count > 0 ) {
                sodaHandler.setClientInfo("insert");
                sodaHandler.putDocuments(odocs, idMissing);
            }
        } catch (MongoSodaException e) {
            // On a failed insert, the error goes to the request log, is rethrown if there is no
            // body, and otherwise is logged and added as the error at index 0, with the count
            // reported as 0.
            getRequestLog().put("err", e.getErrorMessage());

            if ( body == null ) {
                throw e;
            }

            if ( log.isLoggable(Level.WARNING) ) {
                log.warning(e.getMessage());
            }
            addError(body, 0, e);

            count = 0;
        } finally {
            // The client info label is cleared in finally so it is removed whether or not
            // putDocuments throws.
            sodaHandler.clearClientInfo();
        }

        // After errors are cleared, returnCount writes the final count, which is either the batch
        // size or 0 after a failure.
        ctx.clearErrors();
        returnCount(body, count);
    }
}
