package oracle.dbtools.rest.resource.objects.jdbc;

import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

/**
 * The generator metadata of a REST enabled procedure, function or package, which is made afresh
 * for every request (the dispatcher does not keep it).
 */
public class JDBCCallableGeneratorMetadata extends ResourceGeneratorMetadata {
    /**
     * Protected so that subclasses can pass their own builder up; every value comes from the
     * builder.
     */
    protected JDBCCallableGeneratorMetadata(final Builder<?> builder) {
        super(builder);
    }

    /**
     * Builds {@link JDBCCallableGeneratorMetadata}.
     *
     * @param <B> the type of the builder
     */
    public static class Builder<B extends Builder<B>> extends ResourceGeneratorMetadata.Builder<B> {
        /**
         * The builder is typed by itself, so chained calls keep the subclass's builder type; this
         * one always builds this class.
         */
        @Override
        public JDBCCallableGeneratorMetadata build() {
            return new JDBCCallableGeneratorMetadata(this);
        }
    }
}
