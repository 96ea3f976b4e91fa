/*
 * Holds, unchanged once built, everything an update by aggregation pipeline needs: the filter, the
 * pipeline, the target collection and its SODA handler, the document to insert on an upsert, the
 * ids of upserted documents, and flags for one-or-many updates and for returning the old or new
 * document. Callers set values on a Builder in any order, and build() copies them into a new
 * instance. The constructor also works out one value no setter gives, the insert workaround flag,
 * from the new document and the handler. Getters hand back the stored references.
 */
package oracle.ml;

import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * What an update by aggregation pipeline works on: the filter, the pipeline, the collection and,
 * for an upsert, the new document. Built through Builder.
 */
public final class AggregationUpdateOptions {

    private final BsonDocument filter;
    private final BsonArray pipeline;
    private final MongoSodaHandler sodaHandler;
    private final String collName;
    private final BsonDocument newDoc;
    private final MongoContext ctx;
    private final List<BsonValue> upsertIds;
    private final boolean updateOne;
    private final boolean returnDocOld;
    private final boolean returnDocNew;
    private final BsonValue hint;
    /**
     * Set only by the constructor, never by the builder; see isInsertWorkaround() for when it is
     * true.
     */
    private final boolean insertWorkaround;

    private AggregationUpdateOptions(Builder b) throws MongoSodaException {
        this.filter = b.filter;
        this.pipeline = b.pipeline;
        this.sodaHandler = b.sodaHandler;
        this.collName = b.collName;
        this.newDoc = b.newDoc;
        this.ctx = b.ctx;
        this.upsertIds = b.upsertIds;
        this.updateOne = b.updateOne;
        this.returnDocOld = b.returnDocOld;
        this.returnDocNew = b.returnDocNew;
        this.hint = b.hint;
        // An insert into a collection that takes its key from the content cannot return the new
        // row; the document is then built by a query and put through SODA.
        this.insertWorkaround = newDoc != null && sodaHandler != null
            && sodaHandler.isCollectionDualvBasedOrMatColumn();
    }

    /**
     * A field never set stays null, or false for a flag. Setting a field again overwrites it, so
     * the last call wins.
     */
    public static class Builder {
        private BsonDocument filter;
        private BsonArray pipeline;
        private MongoSodaHandler sodaHandler;
        private String collName;
        private BsonDocument newDoc;
        private MongoContext ctx;
        private List<BsonValue> upsertIds;
        private boolean updateOne;
        private boolean returnDocOld;
        private boolean returnDocNew;
        private BsonValue hint;

        public Builder filter(BsonDocument filter) {
            this.filter = filter;
            return this;
        }

        public Builder pipeline(BsonArray pipeline) {
            this.pipeline = pipeline;
            return this;
        }

        public Builder sodaHandler(MongoSodaHandler sodaHandler) {
            this.sodaHandler = sodaHandler;
            return this;
        }

        public Builder collName(String collName) {
            this.collName = collName;
            return this;
        }

        public Builder newDoc(BsonDocument newDoc) {
            this.newDoc = newDoc;
            return this;
        }

        public Builder ctx(MongoContext ctx) {
            this.ctx = ctx;
            return this;
        }

        /**
         * The list is stored as given, not copied, so later changes the caller makes to it show
         * through getUpsertIds().
         */
        public Builder upsertIds(List<BsonValue> upsertIds) {
            this.upsertIds = upsertIds;
            return this;
        }

        public Builder updateOne(boolean updateOne) {
            this.updateOne = updateOne;
            return this;
        }

        public Builder returnDocOld(boolean returnDocOld) {
            this.returnDocOld = returnDocOld;
            return this;
        }

        public Builder returnDocNew(boolean returnDocNew) {
            this.returnDocNew = returnDocNew;
            return this;
        }

        public Builder hint(BsonValue hint) {
            this.hint = hint;
            return this;
        }

        /**
         * Set sodaHandler and newDoc before this call, since the insert workaround is worked out
         * here. Each call makes a new options object, and each one shares the builder's
         * references.
         */
        public AggregationUpdateOptions build() throws MongoSodaException {
            return new AggregationUpdateOptions(this);
        }
    }

    public BsonDocument getFilter() {
        return filter;
    }

    public BsonArray getPipeline() {
        return pipeline;
    }

    public MongoSodaHandler getSodaHandler() {
        return sodaHandler;
    }

    public String getCollName() {
        return collName;
    }

    public BsonDocument getNewDoc() {
        return newDoc;
    }

    public List<BsonValue> getUpsertIds() {
        return upsertIds;
    }

    public boolean isUpdateOne() {
        return updateOne;
    }

    public boolean isReturnDocOld() {
        return returnDocOld;
    }

    public boolean isReturnDocNew() {
        return returnDocNew;
    }

    public BsonValue getHint() {
        return hint;
    }

    /**
     * True only when the built options had both a new document and a SODA handler, and the handler
     * reported a dualv-based or material-column collection. For example, a new document with no
     * handler gives false.
     */
    public boolean isInsertWorkaround() {
        return insertWorkaround;
    }
}
