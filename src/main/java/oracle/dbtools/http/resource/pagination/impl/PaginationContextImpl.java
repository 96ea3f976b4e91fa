/*
 * Holds the item offset, page offset and limit of a requested page as an immutable value that can
 * only be made through its builder. builder starts every value at -1, and modify seeds a builder
 * with the current values. Callers therefore change a copy by setting fields and calling build,
 * and the original context is left untouched.
 */
package oracle.dbtools.http.resource.pagination.impl;

import oracle.dbtools.plugin.api.pagination.PaginationContext;

/**
 * The page a request asks for.
 */
final class PaginationContextImpl implements PaginationContext {
    private final long itemOffset;
    private final long pageOffset;
    private final long limit;

    /**
     * Private, so every instance comes from Builder.build; values are stored as given with no
     * range check, so -1 or any other negative value passes through.
     */
    private PaginationContextImpl(final long itemOffset, final long pageOffset, final long limit) {
        this.itemOffset = itemOffset;
        this.pageOffset = pageOffset;
        this.limit = limit;
    }

    /**
     * @param deps what building a context needs
     * @return a builder of an empty page request (every value -1)
     */
    static PaginationContext.Builder builder(final Dependencies deps) {
        return new Builder(-1, -1, -1);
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
        // A fresh builder on each call: setting values on it changes neither this context nor any
        // other builder.
        return new Builder(itemOffset, pageOffset, limit);
    }

    @Override
    public String toString() {
        return "PaginationContext [offset=" + itemOffset + ", page=" + pageOffset + ", limit=" + limit + "]";
    }

    /**
     * What building a context needs: nothing beyond the values themselves.
     */
    static final class Dependencies {
    }

    /**
     * Setters return this so calls can be chained, and build may be called repeatedly, each call
     * copying the values set at that moment.
     */
    private static final class Builder implements PaginationContext.Builder {
        private long itemOffset;
        private long pageOffset;
        private long limit;

        Builder(final long itemOffset, final long pageOffset, final long limit) {
            this.itemOffset = itemOffset;
            this.pageOffset = pageOffset;
            this.limit = limit;
        }

        @Override
        public PaginationContext.Builder itemOffset(final long itemOffset) {
            this.itemOffset = itemOffset;
            return this;
        }

        @Override
        public PaginationContext.Builder pageOffset(final long pageOffset) {
            this.pageOffset = pageOffset;
            return this;
        }

        @Override
        public PaginationContext.Builder limit(final long limit) {
            this.limit = limit;
            return this;
        }

        @Override
        public PaginationContext build() {
            return new PaginationContextImpl(itemOffset, pageOffset, limit);
        }
    }
}
