/*
 * Serves the pools of an OCI instance configuration, both for host lookups (load) and for listing
 * every pool (poolLocators). Each call first checks that a configuration context is present and is
 * OCI, then rebuilds the locator list from the instance configuration held in the global settings.
 * Nothing is cached, so each call sees the configuration as it stands then. A pool takes part only
 * when it has a route value, and load picks the first pool whose route value equals the request's
 * host.
 */
package oracle.dbtools.jdbc.pools.oci;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ProcessedConfigurationSettingsProvider;
import oracle.dbtools.conf.oci.OCIConfiguration;
import oracle.dbtools.jdbc.pools.JDBCPoolEnumerator;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.jdbc.pools.JDBCTenantMappings;
import oracle.dbtools.ocs.configuration.OrdsConfig;
import oracle.dbtools.ocs.configuration.PoolConfig;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;

/**
 * Loads the tenant mappings of the OCI instance configuration ({@code config.source=oci}): the
 * requests for a host go to the pool whose route value is that host ({@link OCIPoolLocator}).
 */
@Provides
@ApplicationScoped
public class OCITenantMappingLoader implements TenantMapping.Loader, JDBCPoolEnumerator {
    /**
     * May be null, since it is injected as optional; isOCI() guards every use, because locators()
     * is only called after it returns true.
     */
    private final ConfigurationContext conf;
    private final JDBCTenantMappings tenantMappings;
    private final RequestMappers requestMappers;
    /**
     * May be null as well; it is handed unchanged to each locator.
     */
    private final ProcessedConfigurationSettingsProvider settings;

    @Inject
    public OCITenantMappingLoader(@oracle.dbtools.plugin.api.di.annotations.Optional final ConfigurationContext conf,
            final JDBCTenantMappings tenantMappings, final RequestMappers requestMappers,
            @oracle.dbtools.plugin.api.di.annotations.Optional final ProcessedConfigurationSettingsProvider settings) {
        this.conf = conf;
        this.tenantMappings = tenantMappings;
        this.requestMappers = requestMappers;
        this.settings = settings;
    }

    @Override
    public Optional<TenantMapping> load(final TenantMappingIdentifier id) throws IOException {
        final String host = TenantMappingIdentifier.host(id);
        // A missing host, or a context that is not OCI, means this loader maps nothing and other
        // loaders can answer.
        if (!isOCI() || host == null) {
            return Optional.empty();
        }
        // The host is compared ignoring case, so a host "HR" matches the route value "hr". The
        // first match in pool order wins, and any later pool with the same route value is never
        // reached.
        for (final OCIPoolLocator locator : locators()) {
            if (host.equalsIgnoreCase(locator.getPoolConfig().getPoolRouteValue())) {
                // The identifier is modified with requestMappers.anyPath() before the mapping is
                // made from it and the matching locator.
                return Optional.of(tenantMappings.mapping(id.modify(requestMappers.anyPath()), locator));
            }
        }
        return Optional.empty();
    }

    @Override
    public Iterable<JDBCPoolLocator> poolLocators() {
        // Without an OCI context there are no pools to list, and the configuration is not touched.
        if (!isOCI()) {
            return List.of();
        }
        try {
            // Copying into a new list turns the List<OCIPoolLocator> into a list of
            // JDBCPoolLocator, which the return type needs because generic lists do not convert.
            return new ArrayList<>(locators());
        } catch (final IOException e) {
            // The interface method declares no checked exception, so a read failure surfaces
            // unchecked.
            throw new UncheckedIOException(e);
        }
    }

    private boolean isOCI() {
        return conf != null && conf.isOCI();
    }

    private List<OCIPoolLocator> locators() throws IOException {
        // Precondition: isOCI() is true. The cast assumes that an OCI context's global settings
        // are an OCIConfiguration, and it throws ClassCastException otherwise.
        final SecureConfiguration global = conf.globalSettings();
        final OrdsConfig instance = ((OCIConfiguration) global).getInstanceConfiguration();
        // The instance configuration's etag becomes the version of every locator built in this
        // call.
        final HttpEntityVersion version = HttpEntityVersion.of(instance.getEtag());
        final List<OCIPoolLocator> locators = new ArrayList<>();
        for (final PoolConfig pool : instance.getPools()) {
            // A pool without a route value cannot be matched by host, and it is left out of the
            // enumeration too.
            if (pool.getPoolRouteValue() != null) {
                locators.add(new OCIPoolLocator(instance.getGlobal(), pool, version, conf, settings));
            }
        }
        return locators;
    }
}
