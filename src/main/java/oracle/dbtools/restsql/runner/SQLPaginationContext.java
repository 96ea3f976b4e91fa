/*
 * Holds an immutable item offset, page offset and limit, and can only be created through its
 * Builder because the constructor is private. modify() copies all three values into a new Builder,
 * so a caller can change some of them and build a new context while this one stays as it is.
 */
package oracle.dbtools.restsql.runner;

import oracle.dbtools.plugin.api.pagination.PaginationContext;

/**
 * The page of a query's rows that a REST enabled SQL request asks for: an item offset and a limit.
 */
public final class SQLPaginationContext implements PaginationContext {
    private final long itemOffset;
    private final long pageOffset;
    private final long limit;

    private SQLPaginationContext(final long itemOffset, final long pageOffset, final long limit) {
        this.itemOffset = itemOffset;
        this.pageOffset = pageOffset;
        this.limit = limit;
    }

    @Override
    public long itemOffset() {
        return itemOffset;
    }

    @Override
    public long pageOffset() {
        return pageOffset;
    }

    @Override
    public long limit() {
        return limit;
    }

    @Override
    public PaginationContext.Builder modify() {
        // For example, modify().limit(25).build() keeps both offsets and replaces only the limit.
        return new Builder().itemOffset(itemOffset).pageOffset(pageOffset).limit(limit);
    }

    /**
     * Builds a {@link SQLPaginationContext}; a value not given is -1.
     */
    public static final class Builder implements PaginationContext.Builder {
        /**
         * A value never set stays -1. The setters accept any long and check no range.
         */
        private long itemOffset = -1;
        private long pageOffset = -1;
        private long limit = -1;

        @Override
        public Builder itemOffset(final long itemOffset) {
            this.itemOffset = itemOffset;
            return this;
        }

        @Override
        public Builder pageOffset(final long pageOffset) {
            this.pageOffset = pageOffset;
            return this;
        }

        @Override
        public Builder limit(final long limit) {
            this.limit = limit;
            return this;
        }

        @Override
        public PaginationContext build() {
            return new SQLPaginationContext(itemOffset, pageOffset, limit);
        }
    }
}
