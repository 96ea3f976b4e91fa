package oracle.dbtools.jdbc.pools;

import java.time.Clock;
import java.util.List;
import java.util.Objects;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.HostsToServiceName;
import oracle.dbtools.conf.ProcessedConfigurationSettingDescriptor;
import oracle.dbtools.conf.ProcessedConfigurationSettingsSnapshot;
import oracle.dbtools.plugin.api.conf.HostContext;
import oracle.dbtools.url.mapping.db.HostsToServiceNameCache;

/**
 * Wraps a pool cache and a locator so the pool is looked up from the cache on each resolve rather
 * than held directly. Instances are only created through of() or Builder.build().
 */
class JDBCPoolResolver {
	
	Clock clock() {
		return pools.clock();
	}
	private final JDBCPoolCache pools;
	private final JDBCPoolLocator locator;
    private final HostsToServiceNameCache hostsToServiceNameCache;
	
    private JDBCPoolResolver( JDBCPoolCache pools, 
    		                  JDBCPoolLocator locator,
    		                  HostsToServiceNameCache hostsToServiceNameCache) {
		this.pools = pools;
		this.locator = locator;
		this.hostsToServiceNameCache = hostsToServiceNameCache;
	}
	
	/**
	 * Configuration that generated this pool.
	 * 
	 * @return configuration that generated this pool.
	 */
	public SecureConfiguration conf() {
		return locator.conf();
	}

	/**
	 * A new list of descriptor immutable snapshots representing parts of the processed configuration
	 * values that can be injected (beans) and do not expose secrets.
	 * @return unmodifiable list
	 */

	public List<ProcessedConfigurationSettingDescriptor> processedConfigurationInjectionDescriptors() {
		return locator.processedConfigurationInjectionDescriptors();
	}
	
	/**
	 * Immutable snapshot representing processed configuration values that can be injected (beans) and do
	 * not expose secrets.
	 * @return an immutable snapshot of the processed configuration
	 */

	public ProcessedConfigurationSettingsSnapshot processedConfigurationSnapshot() {
		return locator.processedConfigurationSnapshot();
	}
	
	/**
	 * Returns null when the resolver was built by the two-argument of(), which passes no
	 * hosts-to-service-name cache.
	 */
	public HostsToServiceName getHostsToServiceName() {
		if (hostsToServiceNameCache!=null) {
		  return hostsToServiceNameCache.getData();
		}
		return null;
	}
			
	/**
	 * Returns null unless the locator is a JDBCServiceLocator.
	 */
	public HostContext hostContext () {
		if (locator!=null && locator instanceof JDBCServiceLocator) {
			JDBCServiceLocator serviceLoc = (JDBCServiceLocator) locator;
			return serviceLoc.hostContext();
		}
		return null;
	}
	
	/**
	 * Delegates to the cache on every call, so whatever pool the cache holds for this locator at
	 * that moment is returned.
	 */
	JDBCPool resolve() {
		return pools.pool(locator);
	}

	@Override
	public String toString() {
		return "JDBCPoolResolver [locator=" + locator + "]";
	}
	
	public Builder modify() {
		return new Builder(this);
	}
	
	/**
	 * Only the service can be changed. The builder starts from the existing resolver's service, so
	 * build() with no changes returns the same instance.
	 */
	static class Builder {
    	private String service;

    	private final JDBCPoolResolver existing;
    	
		private Builder(JDBCPoolResolver existing ) {
			super();
			this.existing = existing;
			// Fails with a NullPointerException if the existing resolver has a null locator.
			this.service = existing.locator.id().service();
		}
		
		/** 
		 * Set service for modified resolver.
		 * @param service to set for modified resolver
		 * @return builder with service set
		 */
		Builder service(String service) {
			this.service = service;
			return this;
		}
		
		/**
		 * Build a resolver based on changes.
		 * @return resolver built
		 */
		JDBCPoolResolver build() {
			// check if anything changed?
			if ( Objects.equals(existing.id().service(), service)) {
				return existing;
			} else {
				// create a new one for the changed service
				JDBCServiceLocator locator = JDBCServiceLocator.of(existing.locator, service);
				// The new resolver shares the existing cache and hosts-to-service-name cache; only
				// the locator differs.
				return new JDBCPoolResolver(existing.pools, locator,existing.hostsToServiceNameCache);
			}			
		}	

	}
	
	static JDBCPoolResolver of(JDBCPoolCache pools, JDBCPoolLocator locator) {
		return new JDBCPoolResolver(pools, locator,null);
	}
	
	static JDBCPoolResolver of(JDBCPoolCache pools, 
			                   JDBCPoolLocator locator, 
			                   HostsToServiceNameCache hostsToServiceNameCache) {
		return new JDBCPoolResolver(pools, locator, hostsToServiceNameCache);
	}

	DataSourceIdentifier id() {
		return locator.id();
	}
}
