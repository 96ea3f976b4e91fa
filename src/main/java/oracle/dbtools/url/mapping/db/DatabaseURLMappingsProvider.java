package oracle.dbtools.url.mapping.db;

import jakarta.inject.Inject;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;

/**
 * Makes the {@link DatabaseURLMapping}s of pools.
 */
@Provides
@ApplicationScoped
public class DatabaseURLMappingsProvider {
    private final DatabaseURLMappingDependencies deps;

    /**
     * @param deps what the mappings need
     */
    @Inject
    public DatabaseURLMappingsProvider(final DatabaseURLMappingDependencies deps) {
        this.deps = deps;
    }

    /**
     * The mapping of the requests of a mapper to a target
     * @param mapper the requests
     * @param target the pool, and possibly the container and schema within it
     * @return the mapping
     */
    public DatabaseURLMapping mapping(final RequestMapper mapper, final DataSourceTarget target) {
        // A new mapping starts with no schema, so its target is the given one unchanged.
        return new Mapping(deps, mapper, target, null);
    }

    /**
     * A mapping whose target follows its schema: the schema target itself when it is a target,
     * else the target connecting as the schema.
     */
    private static final class Mapping extends DatabaseURLMappingBase {

        private Mapping(final DatabaseURLMappingDependencies deps, final RequestMapper mapper, final DataSourceTarget target,
                final SchemaTarget schema) {
            super(deps, mapper, target, schema);
        }

        @Override
        public DataSourceIdentifier id() {
            // The id follows the target, so a copy built with a new target reports the new pool,
            // container and schema.
            return target.id();
        }

        @Override
        public DataSourceTarget target() {
            return target;
        }

        @Override
        public BuilderBase modify() {
            return new MappingBuilder(this);
        }

        @Override
        public String toString() {
            return "DatabaseURLMapping [" + mapper() + " => " + target.id() + "]";
        }
    }

    private static final class MappingBuilder extends DatabaseURLMappingBase.BuilderBase {
        private final DatabaseURLMappingDependencies deps;
        private final SchemaTarget existingSchema;
        private DataSourceTarget target;
        private boolean targetSet;

        private MappingBuilder(final Mapping existing) {
            this.deps = existing.deps;
            this.existingSchema = existing.schema();
            this.target = existing.target;
            mapper(existing.mapper());
            // The copied schema is recorded so build can tell, by reference, whether the schema
            // was replaced.
            schema(existingSchema);
        }

        @Override
        public MappingBuilder target(final DataSourceTarget target) {
            this.target = target;
            // Marks an explicit target, even a repeated or null one, which then wins over any
            // schema change.
            this.targetSet = true;
            return this;
        }

        @Override
        public DatabaseURLMapping build() {
            final SchemaTarget schema = schema();
            DataSourceTarget chosen = target;
            // A replaced schema re-derives the target only when no target was set; a null schema
            // or the same object keeps the target.
            if (!targetSet && schema != null && schema != existingSchema) {
                // A schema that is itself a target is used as is; otherwise the current target is
                // rebuilt to connect as the schema's name and type.
                chosen = schema instanceof DataSourceTarget ? (DataSourceTarget) schema
                        : target.modify().schema(schema.id().schema()).schemaType(schema.id().schemaType()).build();
            }
            return new Mapping(deps, mapper(), chosen, schema);
        }
    }
}
