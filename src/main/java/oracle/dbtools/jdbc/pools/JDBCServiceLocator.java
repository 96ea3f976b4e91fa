/*
 * Wraps a pool locator so that it targets one service. The constructor first refreshes a local
 * locator, then, if the configuration is templated by db.serviceNameSuffix and a service is given,
 * builds an identifier with that service and a configuration that layers db.servicename (and, for
 * emulator URLs, db.customURL) over the original. Otherwise the original configuration and
 * identifier pass through unchanged. Configurator, tenant, filter and processed-settings calls
 * delegate to the wrapped locator. ensureLatest rebuilds the wrapper around a refreshed locator.
 */
package oracle.dbtools.jdbc.pools;

import java.util.List;
import java.util.Optional;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.identifiers.TenantIdentifier;
import oracle.dbtools.common.jdbc.HasConfiguration;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulatorUrl;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.ProcessedConfigurationSettingDescriptor;
import oracle.dbtools.conf.ProcessedConfigurationSettingsSnapshot;
import oracle.dbtools.conf.fs.PrefixedPoolConfiguration;
import oracle.dbtools.core.jdbc.DataSourceConfigurator;
import oracle.dbtools.jdbc.pools.local.LocalPoolLocator;
import oracle.dbtools.plugin.api.conf.HostContext;

public class JDBCServiceLocator implements JDBCPoolLocator {

	private final JDBCPoolLocator locator;
	private final SecureConfiguration conf;
	private final DataSourceIdentifier id;
	private final HostContext hostContext;

	private JDBCServiceLocator(final JDBCPoolLocator poolLocator, final String service) {
		this(poolLocator, service, null);
	}

	private JDBCServiceLocator(final JDBCPoolLocator poolLocator, final String service, HostContext hostContext) {
		locator = getLatest(poolLocator);
		final SecureConfiguration conf = locator.conf();
		// Any non-null db.serviceNameSuffix marks the configuration as a template. Without a
		// suffix, the service argument is ignored.
		final boolean isTemplated = conf.get("db.serviceNameSuffix") != null;
		if (isTemplated && service != null) {
			final DataSourceIdentifier id = locator.id().modify().service(service).build();
			// The service name is read back from the built identifier rather than used raw, so it
			// reflects whatever the identifier builder does with the service.
			final String serviceName = id.service();
			final ConfigurationMap.Builder modified = ConfigurationMap.builder()
					.add(conf)
					.add("db.servicename", serviceName);
			
			final String customUrl = conf.get("db.customURL");
			// The custom URL is replaced only when it is a valid emulator URL; any other custom
			// URL is left as configured.
			if (customUrl != null && OracleEmulatorUrl.isValid(customUrl)) {
				final String serviceCustomUrl = OracleEmulator.url(service);
				modified.add("db.customURL", serviceCustomUrl);
			}
			
			final String useGlobalWallet = conf.get("conf.use.global.wallet");
			// When the global wallet flag parses to true, the configuration is wrapped with the
			// identifier's string form as prefix. An absent flag or false uses the layered map
			// directly.
			if (useGlobalWallet != null && (Boolean)PrimitiveTypes.valueOf(useGlobalWallet, Boolean.class)) {		
				this.conf = new PrefixedPoolConfiguration(id.toString(), modified.build());
			} else {				
				this.conf = modified.build();
			}
			this.id = id;
		} else {
			this.conf = conf;
			id = locator.id();
		}
		this.hostContext = hostContext;
	}
	
	/**
	 * Only LocalPoolLocator instances are refreshed; any other locator, or a local one reporting
	 * nothing newer, is returned as given.
	 */
	private JDBCPoolLocator getLatest(JDBCPoolLocator poolLocator) {
		if(poolLocator instanceof LocalPoolLocator) {
			Optional<HasConfiguration> latest = poolLocator.ensureLatest();
			if(latest.isPresent()) {
				return (LocalPoolLocator)latest.get();
			}
		}
		return poolLocator;
	}

	public static JDBCServiceLocator of(final JDBCPoolLocator poolLocator, final String service) {
		return JDBCServiceLocator.of(poolLocator, service, null);
	}

	public static JDBCServiceLocator of(final JDBCPoolLocator poolLocator, final String service, HostContext hostContext) {
		return new JDBCServiceLocator(poolLocator, service, hostContext);
	}

	@Override
	public Optional<DataSourceConfigurator> configurator() {
		return locator.configurator();
	}

	@Override
	public Optional<TenantIdentifier> tenant() {
		return locator.tenant();
	}

	@Override
	public String toString() {
		return "JDBCServiceLocator [id=" + id + ", locator=" + locator + "]";
	}

	@Override
	public SecureConfiguration conf() {
		return conf;
	}

	@Override
	public List<ProcessedConfigurationSettingDescriptor> processedConfigurationInjectionDescriptors() {
		return locator.processedConfigurationInjectionDescriptors();
	}

	@Override
	public ProcessedConfigurationSettingsSnapshot processedConfigurationSnapshot() {
		return locator.processedConfigurationSnapshot();
	}

	
	@Override
	public DataSourceIdentifier id() {
		return id;
	}

	@Override
	public JDBCPoolFilter poolFilter() {
		return locator.poolFilter();
	}

	@Override
	public Optional<HasConfiguration> ensureLatest() {
		// Returns empty when the wrapped locator is already current, so callers keep this
		// instance.
		Optional<HasConfiguration> latest = locator.ensureLatest();
		if (latest.isPresent()) {
			// The rebuilt locator reuses the current service and hostContext.
			JDBCServiceLocator serviceLocator = new JDBCServiceLocator((JDBCPoolLocator)latest.get(), id.service(), hostContext);
			return Optional.of(serviceLocator);
		}
		return Optional.empty();
	}

	/**
	 * Null when the locator was created through the two-argument of(), which passes no host
	 * context.
	 */
	public HostContext hostContext() {
        return hostContext;
    }
}
