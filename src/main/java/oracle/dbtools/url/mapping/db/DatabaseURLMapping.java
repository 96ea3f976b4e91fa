package oracle.dbtools.url.mapping.db;

import javax.servlet.ServletRequest;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;

/**
 * A mapping of requests to a pool, or to a pluggable database or a schema within it.
 */
public interface DatabaseURLMapping extends URLMapping {
    /**
     * @return the pool, container and schema requests are mapped to
     */
    DataSourceIdentifier id();

    /**
     * @return the target requests are mapped to
     */
    DataSourceTarget target();

    /**
     * The mapping that serves a request once PL/SQL gateway calls are told apart
     * @param request the request
     * @return the mapping, null when none serves the request
     */
    DatabaseURLMapping normalize(ServletRequest request);

    /**
     * A copy of this mapping whose schema type is looked up, when it is not known yet
     * @return the mapping, this one when there is nothing to look up, null when the schema is not
     *         REST enabled
     */
    DatabaseURLMapping resolveSchemaType();

    /**
     * The mapping of a path prefix below this mapping's base path: a pluggable database or a
     * schema alias
     * @param prefix the first segment of the path
     * @return the mapping, null when the prefix names neither
     */
    DatabaseURLMapping child(String prefix);

    /**
     * Start a modified copy of this mapping
     * @return the builder
     */
    Builder modify();

    /**
     * Builds a modified {@link DatabaseURLMapping}.
     */
    interface Builder {
        /**
         * Setters return the builder so calls can be chained.
         */
        Builder mapper(RequestMapper mapper);

        Builder target(DataSourceTarget target);

        /**
         * In DatabaseURLMappingsProvider, a schema that differs from the copied one also replaces
         * the target unless a target was set explicitly.
         */
        Builder schema(SchemaTarget schema);

        /**
         * Makes a new mapping from the builder's values.
         */
        DatabaseURLMapping build();
    }
}
