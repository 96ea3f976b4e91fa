package oracle.dbtools.rest.resource.objects.jdbc;

import java.sql.Connection;

import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;

/**
 * The generator metadata of a REST enabled JSON-relational duality view: a table-like object whose
 * rows are JSON documents (the {@code DATA} column, to which a request's whole body is bound),
 * identified by their {@code RESID} and versioned by their {@code ETAG}.
 */
public class JDBCDualityViewGeneratorMetadata extends JDBCTabularGeneratorMetadata {
    private final CompatibilityHelper helper;

    protected JDBCDualityViewGeneratorMetadata(final Builder<?> b) {
        super(b);
        // A builder without a helper gets DEFAULT, so helper is never null here.
        this.helper = b.helper == null ? CompatibilityHelper.DEFAULT : b.helper;
    }

    /**
     * @param metadata the metadata of the duality view read as a table
     * @return a builder holding its values
     */
    public static Builder<?> builderForDualityView(final JDBCTabularGeneratorMetadata metadata) {
        // The new builder has no helper set, so what it builds uses DEFAULT.
        return new Builder<>().from(metadata);
    }

    @Override
    public Builder<?> modify() {
        final Builder<?> b = new Builder<>().from(this);
        // from(this) copies only the tabular values; the helper must be carried over separately.
        b.setCompatibilityHelper(helper);
        return b;
    }

    @Override
    public ResourceGeneratorParameter impliedRootParameter() {
        // The root parameter is the one for the DATA column, matched regardless of case; null when
        // no parameter has that name.
        final String data = helper.getColumnName(RelationalColumn.DATA);
        for (final ResourceGeneratorParameter parameter : parameters()) {
            if (data.equalsIgnoreCase(parameter.name())) {
                return parameter;
            }
        }
        return null;
    }

    /**
     * The hidden columns through which a duality view is read as a table.
     */
    public enum RelationalColumn {
        /** The identifier of a document */
        RESID,
        /** The version of a document */
        ETAG,
        /** The document */
        DATA
    }

    /**
     * The names that the database gives the columns and key field of duality views.
     */
    public static final class CompatibilityHelper {
        static final CompatibilityHelper DEFAULT = new CompatibilityHelper();

        private CompatibilityHelper() {
        }

        /**
         * @param conn a connection
         * @return the names of the database of the connection
         */
        public static CompatibilityHelper getCompatibilityHelper(final Connection conn) {
            // Every connection gets DEFAULT, so the names do not depend on the database.
            return DEFAULT;
        }

        public boolean matchesColumnName(final RelationalColumn column, final String name) {
            // Case is ignored: "data" matches DATA.
            return getColumnName(column).equalsIgnoreCase(name);
        }

        public String getColumnName(final RelationalColumn column) {
            // The column is named after the enum constant, e.g. DATA.
            return column.name();
        }

        /**
         * @return the field of a document that holds its key
         */
        public String pkFieldName() {
            return "_id";
        }
    }

    /**
     * Builds {@link JDBCDualityViewGeneratorMetadata}.
     *
     * @param <B> the type of the builder
     */
    public static class Builder<B extends Builder<B>> extends JDBCTabularGeneratorMetadata.Builder<B> {
        private CompatibilityHelper helper;

        protected Builder() {
        }

        public B setCompatibilityHelper(final CompatibilityHelper helper) {
            this.helper = helper;
            return self();
        }

        @Override
        public JDBCDualityViewGeneratorMetadata build() {
            return new JDBCDualityViewGeneratorMetadata(this);
        }
    }
}
