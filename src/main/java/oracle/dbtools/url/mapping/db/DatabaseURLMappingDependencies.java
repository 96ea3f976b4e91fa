/*
 * Bundles the collaborators that database URL mapping needs into one injectable object whose
 * public fields are read directly. The @Inject constructor takes every dependency. The shorter
 * constructor delegates to it and builds its own SchemaJWTProfileMetadataCache, so callers without
 * one still get an instance.
 */
package oracle.dbtools.url.mapping.db;

import jakarta.inject.Inject;

import oracle.dbtools.common.config.db.SchemaOverride;
import oracle.dbtools.common.config.db.jwt.SchemaJWTProfileMetadataCache;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchemas;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.db.cache.DynamicCryptoKeysProvider;
import oracle.dbtools.url.mapping.db.targets.SchemaTargets;

@Provides
public class DatabaseURLMappingDependencies {
    public Log log;
    public JDBCAuthenticatedSchemas authenticatedSchemas;
    public SchemaTargets schemas;
    public RequestMappers requestMappers;
    public ConnectionSchemaTypePatterns connectionPatterns;
    public SchemaOverride schemaOverride;
    public DynamicCryptoKeysProvider cryptoKeysProvider;
    public SchemaJWTProfileMetadataCache schemaJWTProfiles;

    @Inject
    public DatabaseURLMappingDependencies(Log log, SchemaTargets schemas, JDBCAuthenticatedSchemas authenticatedSchemas,
        RequestMappers requestMappers, ConnectionSchemaTypePatterns connectionPatterns, SchemaOverride schemaOverride,
        DynamicCryptoKeysProvider cryptoKeysProvider, SchemaJWTProfileMetadataCache schemaJWTProfiles) {
        this.log = log;
        this.schemas = schemas;
        this.authenticatedSchemas = authenticatedSchemas;
        this.requestMappers = requestMappers;
        this.connectionPatterns = connectionPatterns;
        this.schemaOverride = schemaOverride;
        this.cryptoKeysProvider = cryptoKeysProvider;
        this.schemaJWTProfiles = schemaJWTProfiles;
    }

    public DatabaseURLMappingDependencies(Log log, SchemaTargets schemas, JDBCAuthenticatedSchemas authenticatedSchemas,
            RequestMappers requestMappers, ConnectionSchemaTypePatterns connectionPatterns, SchemaOverride schemaOverride,
            DynamicCryptoKeysProvider cryptoKeysProvider) {
        // Each call creates a new cache instance rather than reusing one.
        this(log, schemas, authenticatedSchemas, requestMappers, connectionPatterns, schemaOverride, cryptoKeysProvider,
            new SchemaJWTProfileMetadataCache());
    }

}
