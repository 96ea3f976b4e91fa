package oracle.dbtools.rest.schema;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.schema.metadata.WebServiceSchema;

/**
 * The REST enabled objects of each schema, as the GraphQL endpoint reads them: read from the REST
 * services metadata of the schema when first asked, kept for the durations of the
 * {@code cache.metadata.graphql.expireAfterAccess} and {@code .expireAfterWrite} settings, and read
 * again object by object when a query names objects that the kept schema lacks.
 */
@Provides
@ApplicationScoped
public class WebServiceSchemaCache {
    private final Cache<String, WebServiceSchema> schemas;

    @Inject
    public WebServiceSchemaCache(@Named("cache.metadata.graphql.expireAfterAccess") final TimeDuration expireAfterAccess,
            @Named("cache.metadata.graphql.expireAfterWrite") final TimeDuration expireAfterWrite) {
        // Both expiry rules apply, and an entry leaves at whichever comes first.
        this.schemas = Caffeine.newBuilder()
                .expireAfterAccess(expireAfterAccess.toMillis(), TimeUnit.MILLISECONDS)
                .expireAfterWrite(expireAfterWrite.toMillis(), TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * @param conn a connection to the schema
     * @return the REST enabled objects of the schema
     * @throws SQLException the metadata cannot be read
     */
    public WebServiceSchema getWebServiceSchema(final Connection conn) throws SQLException {
        final String key = key(conn);
        // Lookup and store are separate steps, so concurrent misses may each read the schema; the
        // last put wins.
        WebServiceSchema schema = schemas.getIfPresent(key);
        if (schema == null) {
            schema = WebServiceSchema.read(conn);
            schemas.put(key, schema);
        }
        return schema;
    }

    /**
     * Reads the named objects again: those enabled now are added or replaced, the others are dropped.
     * @param conn a connection to the schema
     * @param objectNames the names of the objects
     * @return the REST enabled objects of the schema
     * @throws SQLException the metadata cannot be read
     */
    public WebServiceSchema refreshWebServiceSchema(final Connection conn, final Set<String> objectNames) throws SQLException {
        // When nothing is cached, the whole schema is read first and then the named objects again.
        // The result replaces the cached entry.
        final WebServiceSchema schema = getWebServiceSchema(conn).refresh(conn, objectNames);
        schemas.put(key(conn), schema);
        return schema;
    }

    private static String key(final Connection conn) throws SQLException {
        // The URL is part of the key, so one schema name on two databases gives two entries.
        return conn.getMetaData().getURL() + '#' + conn.getSchema();
    }
}
