package oracle.dbtools.url.mapping.db;

import jakarta.inject.Inject;

import oracle.dbtools.common.config.db.HostsToServiceName;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The host name to service name mapping that pools reached through a host check against. No
 * setting of the application names a mapping file, so there is no mapping, and a request for any
 * host may use the service of its pool.
 */
@Provides
@ApplicationScoped
public class HostsToServiceNameCache {

    @Inject
    public HostsToServiceNameCache() {
    }

    /**
     * @return the mapping, null when none is configured
     */
    public HostsToServiceName getData() {
        // Always null, so there is no mapping and no host is turned away for its service.
        return null;
    }
}
