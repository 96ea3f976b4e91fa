/*
 * Maps a request's host to a pool by asking the remote configuration endpoint, once per call to
 * load. The call is made only when the configuration context is in the REMOTE state and the remote
 * configuration yields a request for the host. A 404 answer means no mapping; any other answer
 * that is not 200, and any failure to connect, becomes a RemoteServerException. A 200 body is
 * parsed by read into a RemoteMapping, which is wrapped in a RemotePoolLocator versioned by the
 * response's ETag header. Nothing is cached here.
 */
package oracle.dbtools.jdbc.pools.remote;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.ProcessedConfigurationSettingsProvider;
import oracle.dbtools.conf.remote.RemoteConfiguration;
import oracle.dbtools.jdbc.pools.JDBCTenantMappings;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;
import oracle.dbtools.web.client.WebRequest;
import oracle.dbtools.web.client.WebResponse;

/**
 * Loads the tenant mappings of a remote configuration ({@code config.url}): the pool of a host is
 * looked up through the search link of the configuration endpoint
 * ({@link RemoteConfiguration#mapHost(String)}), which answers with the host's mapping:
 * <pre>
 * { "database": { "pool": { "name": "acme-1", "tenant": "acme", "settings": { "db.hostname": "..." } },
 *                 "container": "PDB1", "schema": "HR" } }
 * </pre>
 * or 404 when it maps no pool to the host.
 */
@Provides
@ApplicationScoped
public class RemoteTenantMappingLoader implements TenantMapping.Loader {
    /**
     * One mapper is shared by all calls; it is used only for readTree.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ConfigurationContext conf;
    private final JDBCTenantMappings tenantMappings;
    private final RequestMappers requestMappers;
    private final ProcessedConfigurationSettingsProvider settings;

    @Inject
    public RemoteTenantMappingLoader(@oracle.dbtools.plugin.api.di.annotations.Optional final ConfigurationContext conf,
            final JDBCTenantMappings tenantMappings, final RequestMappers requestMappers,
            @oracle.dbtools.plugin.api.di.annotations.Optional final ProcessedConfigurationSettingsProvider settings) {
        this.conf = conf;
        this.tenantMappings = tenantMappings;
        this.requestMappers = requestMappers;
        this.settings = settings;
    }

    @Override
    public Optional<TenantMapping> load(final TenantMappingIdentifier id) throws IOException {
        // The context is optional, and in any state other than REMOTE this loader maps nothing.
        if (conf == null || conf.state() != ConfigurationContext.ConfigurationState.REMOTE) {
            return Optional.empty();
        }
        final WebRequest request = ((RemoteConfiguration) conf.globalSettings()).mapHost(TenantMappingIdentifier.host(id));
        // When the remote configuration offers no request for this host, there is nothing to ask.
        if (request == null) {
            return Optional.empty();
        }
        final WebResponse response;
        try {
            // A failure to connect is rethrown with the method and URI in the message, and it is
            // marked as a remote server error through the exception's trait.
            response = request.call();
        } catch (final IOException e) {
            throw new RemoteServerException("The remote configuration endpoint cannot be reached: " + request.method() + " "
                    + request.requestUri(), e);
        }
        // 404 is the endpoint's answer for a host with no pool, so it is not an error.
        if (response.status() == HttpURLConnection.HTTP_NOT_FOUND) {
            return Optional.empty();
        }
        // Every other status, such as 500 or a redirect, fails the lookup; the message carries the
        // response's text form.
        if (response.status() != HttpURLConnection.HTTP_OK) {
            throw new RemoteServerException("The remote configuration endpoint answered: " + response, null);
        }
        final RemoteMapping mapping;
        // try-with-resources closes the body even when parsing throws.
        try (InputStream body = response.body()) {
            mapping = read(body);
        }
        final RemotePoolLocator locator = new RemotePoolLocator(mapping, HttpEntityVersion.of(response.header("ETag")),
                conf, settings);
        return Optional.of(tenantMappings.mapping(id.modify(requestMappers.anyPath()), locator));
    }

    /**
     * path() returns a missing node instead of null, so the chained lookups never throw on absent
     * parts; only pool.name is required. For example, {"database":{"pool":{"name":"acme-1"}}}
     * gives a mapping whose container, schema, tenant and settings are all null.
     */
    private static RemoteMapping read(final InputStream body) throws IOException {
        final JsonNode database = MAPPER.readTree(body).path("database");
        final JsonNode pool = database.path("pool");
        // The name must be a JSON string: a numeric name such as 1, a null name or no name is
        // rejected.
        if (!pool.path("name").isTextual()) {
            throw new IOException("The remote mapping names no pool");
        }
        final RemoteMapping mapping = new RemoteMapping();
        mapping.database = new RemoteMapping.Database();
        mapping.database.container = text(database.path("container"));
        mapping.database.schema = text(database.path("schema"));
        mapping.database.pool = new RemoteMapping.Pool();
        // get() cannot return null here because the name was checked just above.
        mapping.database.pool.name = pool.get("name").asText();
        mapping.database.pool.tenant = text(pool.path("tenant"));
        // Settings are kept only when they form an object; an array or a string leaves them null.
        if (pool.path("settings").isObject()) {
            final ConfigurationMap.Builder poolSettings = ConfigurationMap.builder();
            for (final Iterator<Map.Entry<String, JsonNode>> fields = pool.get("settings").fields(); fields.hasNext();) {
                final Map.Entry<String, JsonNode> setting = fields.next();
                // Only non-null scalars are kept, as text: 1521 becomes "1521" and true becomes
                // "true". Nested objects, arrays and nulls are dropped.
                if (setting.getValue().isValueNode() && !setting.getValue().isNull()) {
                    poolSettings.add(setting.getKey(), setting.getValue().asText());
                }
            }
            mapping.database.pool.settings = poolSettings.build();
        }
        return mapping;
    }

    /**
     * A non-null scalar gives its text; a missing node, a JSON null, an object or an array gives
     * null.
     */
    private static String text(final JsonNode value) {
        return value.isValueNode() && !value.isNull() ? value.asText() : null;
    }

    /**
     * The remote configuration endpoint failed.
     */
    private static final class RemoteServerException extends IOException implements TenantMapping.Loader.ExceptionTrait {
        /**
         * An IOException that reports itself as a remote server error, so callers can tell
         * endpoint failures from other I/O failures.
         */
        private static final long serialVersionUID = 1L;

        private RemoteServerException(final String message, final Throwable cause) {
            super(message, cause);
        }

        @Override
        public boolean isRemoteServerError() {
            // Always true: this type is only thrown for endpoint failures.
            return true;
        }
    }
}
