package oracle.dbtools.rest.resource.generator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.servlet.EntityTags;

/**
 * What a resource handler does, as its generator needs it: the source (statement text) and its
 * parameters, the route pattern, pagination, entity tag rule, whether it may be modified, its MLE
 * environment and the origins allowed to call it. Instances are immutable; {@link #modify()} gives
 * a builder holding their values.
 */
public class ResourceGeneratorMetadata {
    private final RoutePattern pattern;
    private final boolean editable;
    private final PaginationMetadata pagination;
    private final EntityTags.EntityTagType etagType;
    private final String etagQuery;
    private final String sourceType;
    private final String mleEnvironment;
    private final String[] allowedOrigins;
    private final List<ResourceGeneratorParameter> parameters;
    private final String content;

    /**
     * Builder nulls get defaults here: pagination becomes NOT_PAGINATED, origins an empty array,
     * and content empty text. Origins and parameters are copied, so later builder changes never
     * reach the instance.
     */
    protected ResourceGeneratorMetadata(final Builder<?> b) {
        this.pattern = b.pattern;
        this.editable = b.editable;
        this.pagination = b.pagination == null ? PaginationMetadata.NOT_PAGINATED : b.pagination;
        this.etagType = b.etagType;
        this.etagQuery = b.etagQuery;
        this.sourceType = b.sourceType;
        this.mleEnvironment = b.mleEnvironment;
        // Cloned so that writing to the caller's array after build cannot change the metadata.
        this.allowedOrigins = b.allowedOrigins == null ? new String[0] : b.allowedOrigins.clone();
        this.parameters = Collections.unmodifiableList(new ArrayList<>(b.parameters));
        this.content = b.content == null ? "" : b.content;
    }

    /**
     * @return a builder of metadata
     */
    public static Builder<?> builder() {
        return new Builder<>();
    }

    /**
     * @param existing metadata to start from
     * @return a builder holding the values of the existing metadata
     */
    public static Builder<?> builder(final ResourceGeneratorMetadata existing) {
        return new Builder<>().from(existing);
    }

    /**
     * @return a builder holding the values of this metadata
     */
    public Builder<?> modify() {
        return builder(this);
    }

    /**
     * @return the parameters of the handler
     */
    public Iterable<? extends ResourceGeneratorParameter> parameters() {
        return parameters;
    }

    /**
     * @param parameter a parameter of the handler
     * @return the name under which requests and responses carry the parameter: its alias, or its
     *         name when it has none
     */
    public String getAlias(final ResourceGeneratorParameter parameter) {
        // Only ResourceGeneratorParameterImpl carries an alias, and an empty alias counts as none.
        // Every other implementation is known by its name.
        if (parameter instanceof ResourceGeneratorParameterImpl) {
            final String alias = ((ResourceGeneratorParameterImpl) parameter).alias();
            if (alias != null && !alias.isEmpty()) {
                return alias;
            }
        }
        return parameter.name();
    }

    /**
     * @param name a parameter name
     * @return true when the handler declares a parameter of that name (ignoring case)
     */
    public boolean uses(final String name) {
        // Parameters with a null name never match, and uses(null) is false because
        // equalsIgnoreCase(null) is false.
        for (final ResourceGeneratorParameter parameter : parameters) {
            if (parameter.name() != null && parameter.name().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the parameter that the whole request body is bound to, null when there is none
     */
    public ResourceGeneratorParameter impliedRootParameter() {
        // Always null in this class.
        return null;
    }

    /**
     * @return the route pattern of the handler
     */
    public RoutePattern pattern() {
        return pattern;
    }

    /**
     * @return the source of the handler as a statement declaring the handler's parameters
     */
    public Statement content() {
        // A new statement is built on each call: the source text first, then each parameter
        // declared in the order it was added. Empty content still gives a statement carrying the
        // parameters.
        final Statement.Builder b = Statements.getInstance().query().append(content);
        for (final ResourceGeneratorParameter parameter : parameters) {
            parameter.add(b);
        }
        return b.build();
    }

    /**
     * @return how the handler's results are paginated
     */
    public PaginationMetadata pagination() {
        return pagination;
    }

    /**
     * @return true when the resource may be modified through the handler
     */
    public boolean editable() {
        return editable;
    }

    /**
     * @return the entity tag rule, null when none is set
     */
    public EntityTags.EntityTagType etagType() {
        return etagType;
    }

    /**
     * @return the query whose result is the entity tag, null when none
     */
    public String etag() {
        return etagQuery;
    }

    /**
     * @return the source type of the handler
     */
    public String sourceType() {
        return sourceType;
    }

    /**
     * @return the MLE environment the handler's source runs in, null when none
     */
    public String mleEnvironment() {
        return mleEnvironment;
    }

    /**
     * @return the origins allowed to call the handler
     */
    public Iterable<String> allowedOrigins() {
        // List.of gives an unmodifiable list and throws NullPointerException if any origin is
        // null.
        return List.of(allowedOrigins);
    }

    @Override
    public String toString() {
        // The source text is left out.
        return getClass().getSimpleName() + " [sourceType=" + sourceType + ", pattern=" + pattern + ", parameters="
                + parameters + "]";
    }

    /**
     * Builds {@link ResourceGeneratorMetadata}.
     *
     * @param <B> the type of the builder
     */
    public static class Builder<B extends Builder<B>> {
        private RoutePattern pattern;
        private boolean editable;
        private PaginationMetadata pagination;
        private EntityTags.EntityTagType etagType;
        private String etagQuery;
        private String sourceType;
        private String mleEnvironment;
        private String[] allowedOrigins;
        private final List<ResourceGeneratorParameter> parameters = new ArrayList<>();
        private String content;

        protected Builder() {
        }

        /**
         * Correct only when each subclass names itself as B, as in class X extends Builder<X>.
         */
        @SuppressWarnings("unchecked")
        protected final B self() {
            return (B) this;
        }

        /**
         * Take the values of existing metadata
         * @param existing the metadata
         * @return this builder
         */
        protected B from(final ResourceGeneratorMetadata existing) {
            // Fields are copied as stored, so defaults applied at construction stay applied. The
            // origins array is shared with the existing metadata, but build clones it again.
            this.pattern = existing.pattern;
            this.editable = existing.editable;
            this.pagination = existing.pagination;
            this.etagType = existing.etagType;
            this.etagQuery = existing.etagQuery;
            this.sourceType = existing.sourceType;
            this.mleEnvironment = existing.mleEnvironment;
            this.allowedOrigins = existing.allowedOrigins;
            // Replaces any parameters added before from was called.
            this.parameters.clear();
            this.parameters.addAll(existing.parameters);
            this.content = existing.content;
            return self();
        }

        public B pattern(final RoutePattern pattern) {
            this.pattern = pattern;
            return self();
        }

        public B editable(final boolean editable) {
            this.editable = editable;
            return self();
        }

        public B pagination(final PaginationMetadata pagination) {
            this.pagination = pagination;
            return self();
        }

        public B etagType(final EntityTags.EntityTagType etagType) {
            this.etagType = etagType;
            return self();
        }

        /**
         * The entity tag is the result of a query
         * @param etagQuery the query
         * @return this builder
         */
        public B etag(final String etagQuery) {
            // Also sets the rule to QUERY. A later etagType call changes the rule but keeps this
            // query.
            this.etagType = EntityTags.EntityTagType.QUERY;
            this.etagQuery = etagQuery;
            return self();
        }

        public B sourceType(final String sourceType) {
            this.sourceType = sourceType;
            return self();
        }

        public B mleEnvironment(final String mleEnvironment) {
            this.mleEnvironment = mleEnvironment;
            return self();
        }

        /**
         * The array is held as given until build clones it, so changes to it before build do reach
         * the metadata.
         */
        public B allowedOrigins(final String[] allowedOrigins) {
            this.allowedOrigins = allowedOrigins;
            return self();
        }

        /**
         * Add a parameter, replacing any of the same name (ignoring case)
         * @param parameter the parameter
         * @return this builder
         */
        public B add(final ResourceGeneratorParameter parameter) {
            // Names are lower-cased in Locale.ROOT so that matching never depends on the default
            // locale. Adding "ID" and then "id" leaves only "id", now last. A parameter with a
            // null name never replaces and is never replaced.
            final String key = parameter.name() == null ? null : parameter.name().toLowerCase(Locale.ROOT);
            parameters.removeIf(p -> key != null && p.name() != null && key.equals(p.name().toLowerCase(Locale.ROOT)));
            parameters.add(parameter);
            return self();
        }

        /**
         * @return the parameters added so far
         */
        protected List<ResourceGeneratorParameter> parameters() {
            // The live list: changes made through it skip the replace-by-name rule of add.
            return parameters;
        }

        public B content(final String content) {
            this.content = content;
            return self();
        }

        /**
         * Each build makes a new instance, so the builder can be changed and built again.
         */
        public ResourceGeneratorMetadata build() {
            return new ResourceGeneratorMetadata(this);
        }
    }
}
