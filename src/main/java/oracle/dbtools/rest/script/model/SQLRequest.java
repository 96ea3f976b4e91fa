package oracle.dbtools.rest.script.model;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;
import oracle.dbtools.rest.script.model.bind.SQLBind;
import oracle.dbtools.rest.script.model.substitution.SQLSubVariable;

/**
 * One request of a script: the SQL text it runs (a script of statements, or the statements of a
 * batch), its binds and substitution variables, and the page of query rows it asks for.
 */
public final class SQLRequest {
    /** The limit of a request that asks for no page */
    public static final Long NOLIMIT = -1L;
    /** The offset of a request that asks for no page */
    public static final Long NOOFFSET = 0L;

    /**
     * How the SQL text of a request runs.
     */
    public enum RequestType {
        /** The text is a script whose statements run one after the other */
        SCRIPT,
        /** Each text is a statement, run as one batch over the rows of the batch binds */
        BATCH
    }

    /**
     * How the statements of a request are run.
     */
    public enum EmulateType {
        /** By the kind of each statement */
        NONE,
        /** As JDBC calls */
        JDBC
    }

    private final List<String> sqls;
    private final List<SQLBind> binds;
    private final RequestType requestType;
    private final Long limit;
    private final Long offset;
    private final ExportDetails exportDetails;

    /**
     * The lists are copied, so a built request does not change when its builder keeps adding; a
     * null SQL text or bind makes the copy throw.
     */
    private SQLRequest(final Builder b) {
        this.sqls = List.copyOf(b.sqls);
        this.binds = List.copyOf(b.binds);
        this.requestType = b.requestType;
        this.limit = b.limit;
        this.offset = b.offset;
        this.exportDetails = b.exportDetails;
    }

    /**
     * @return a builder of a script request with no binds that asks for no page
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return a builder seeded with this request
     */
    public Builder modify() {
        // A new builder with its own lists, so changing it leaves this request as it is.
        final Builder b = new Builder();
        b.sqls.addAll(sqls);
        b.binds.addAll(binds);
        b.requestType = requestType;
        b.limit = limit;
        b.offset = offset;
        b.exportDetails = exportDetails;
        return b;
    }

    public List<String> getSQLs() {
        return sqls;
    }

    public List<SQLBind> getBinds() {
        return binds;
    }

    /**
     * @param process a kind of bind
     * @return the binds of that kind
     */
    public List<SQLBind> getBinds(final SQLBind.BindProcess process) {
        // Keeps the order of the binds; the list is empty when none match.
        final List<SQLBind> matching = new ArrayList<>();
        for (final SQLBind bind : binds) {
            if (bind.getBindProcess() == process) {
                matching.add(bind);
            }
        }
        return matching;
    }

    /**
     * @return the substitution variables of the request: none, the input forms set none (a script
     *         defines its own with DEFINE)
     */
    public List<SQLSubVariable> getSubVars() {
        return List.of();
    }

    public RequestType getRequestType() {
        return requestType;
    }

    /**
     * @return how the statements are run: by their kind, the input forms ask for no emulation
     */
    public EmulateType getEmulateType() {
        return EmulateType.NONE;
    }

    /**
     * @return the most rows of a query to return, or {@link #NOLIMIT}
     */
    public Long getLimit() {
        return limit;
    }

    /**
     * @return the number of query rows to skip, or {@link #NOOFFSET}
     */
    public Long getOffset() {
        return offset;
    }

    /**
     * @return the queries are paged by item offset and this request's limit
     */
    public PaginationMetadata getPaginationMetadata() {
        // Built anew on each call from the limit alone; the offset is not part of it, and NOLIMIT
        // passes through as -1.
        return new PaginationMetadataImpl(limit, PaginationStrategy.ITEM_OFFSET);
    }

    /**
     * @return the export options of a request sent for export, else null
     */
    public ExportDetails getExportDetails() {
        return exportDetails;
    }

    /**
     * Builds a {@link SQLRequest}.
     */
    public static final class Builder {
        private final List<String> sqls = new ArrayList<>();
        private final List<SQLBind> binds = new ArrayList<>();
        /**
         * A new request is a script with limit NOLIMIT (-1), offset NOOFFSET (0) and no export
         * options.
         */
        private RequestType requestType = RequestType.SCRIPT;
        private Long limit = NOLIMIT;
        private Long offset = NOOFFSET;
        private ExportDetails exportDetails;

        private Builder() {
        }

        public Builder addSQL(final String sql) {
            this.sqls.add(sql);
            return this;
        }

        public Builder addBind(final SQLBind bind) {
            this.binds.add(bind);
            return this;
        }

        public Builder setRequestType(final RequestType requestType) {
            this.requestType = requestType;
            return this;
        }

        /**
         * The value is kept as given, null included.
         */
        public Builder setLimit(final Long limit) {
            this.limit = limit;
            return this;
        }

        public Builder setOffset(final Long offset) {
            this.offset = offset;
            return this;
        }

        public Builder setExportDetails(final ExportDetails exportDetails) {
            this.exportDetails = exportDetails;
            return this;
        }

        public SQLRequest build() {
            return new SQLRequest(this);
        }
    }
}
