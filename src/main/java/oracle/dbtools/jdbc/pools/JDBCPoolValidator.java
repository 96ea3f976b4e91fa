/*
 * Checks each configured pool once at startup when checking is enabled, logs the outcome, and logs
 * a sorted summary of where each pool is mapped. Startup walks every locator of every enumerator.
 * Malformed MCP authentication is rejected first. Application-token pools are tested by the first
 * startup validator that supports them, and all other pools get their validity from the pool
 * cache. Each logged pool adds a summary line. Local pools build that line from request mappers
 * and from the path mapping tables loaded at construction. The OCI instance configuration pool
 * gets a fixed label and its route.
 */
package oracle.dbtools.jdbc.pools;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.ValidatedConnectionFactory;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.functions.Validity;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.uri.ContextPaths;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.conf.ConfigurationBase;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.jdbc.pools.local.LocalPathMappings;
import oracle.dbtools.jdbc.pools.local.LocalPoolRequestMappers;
import oracle.dbtools.jdbc.pools.local.LocalTenantMappingLoader;
import oracle.dbtools.jdbc.pools.oci.OCIPoolLocator;
import oracle.dbtools.jdbc.pools.oci.OCITenantMappingLoader;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.RequestMappersProvider;

/**
 * Check at startup that the pools associated with the ORDS instance are valid.
 * Invalid pools are logged and ignored, and a summary of the mapped pools is logged.
 */
@Provides
@Priority(Integer.MAX_VALUE - 3)
public class JDBCPoolValidator implements Lifecycle {

	/**
	 * Validation is disabled for a legacy configuration or when there is no
	 * configuration folder, unless the configuration is OCI based.
	 * @param log Log
	 * @param poolCache {@link JDBCPoolCache}
	 * @param poolEnumerators {@link JDBCPoolEnumerator}
	 * @param conf {@link ConfigurationContext}
	 * @param mappers {@link RequestMappers}
	 * @param localDatabases {@link LocalTenantMappingLoader}
	 * @param ociTenantMappingLoader {@link OCITenantMappingLoader}
	 * @param startupValidators {@link JDBCPoolStartupValidator}
	 */
	@Inject 
	JDBCPoolValidator(Log log, 
			JDBCPoolCache poolCache, 
			Iterable<JDBCPoolEnumerator> poolEnumerators, 
			ConfigurationContext conf,
			RequestMappers mappers,
			LocalTenantMappingLoader localDatabases,
			OCITenantMappingLoader ociTenantMappingLoader,
			Iterable<JDBCPoolStartupValidator> startupValidators) {
		// Since && binds tighter than ||, checking is on when the configuration is non-legacy with
		// a folder, or when it is OCI based whatever the folder. A missing folder gives an empty
		// confPath, which only affects the summary header.
		this(log,poolCache,poolEnumerators, !conf.isLegacy() && conf.folder()!=null || conf.isOCI(), mcpFeatureEnabled(conf), mappers,localDatabases, conf.folder()==null?"":conf.folder().toString(),ociTenantMappingLoader, startupValidators);
	}

	JDBCPoolValidator (Log log, 
			JDBCPoolCache poolCache, 
			JDBCPoolEnumerator poolEnumerator,
			boolean check,
			boolean mcpFeatureEnabled,
			String contextPath,
			String confPath,
			LocalTenantMappingLoader localDatabases,
			OCITenantMappingLoader ociTenantMappingLoader) {
		// Wraps the single enumerator and builds request mappers from the given context path. It
		// passes no startup validators, so every application-token pool fails validation through
		// this constructor.
		this(log, poolCache, Arrays.asList(poolEnumerator), check, mcpFeatureEnabled,
				new RequestMappersProvider(ContextPaths.instance().contextPath(contextPath)),
				localDatabases, confPath, ociTenantMappingLoader, Collections.emptyList());
	}

	JDBCPoolValidator(Log log, 
			JDBCPoolCache poolCache, 
			Iterable<JDBCPoolEnumerator> poolEnumerators, 
			boolean check,
			boolean mcpFeatureEnabled,
			RequestMappers mappers,
			LocalTenantMappingLoader localDatabases,
			String conf,
			OCITenantMappingLoader ociTenantMappingLoader) {
		// No startup validators are supplied, so application-token pools always validate as false
		// here.
		this(log, poolCache, poolEnumerators, check, mcpFeatureEnabled, mappers, localDatabases, conf, ociTenantMappingLoader, Collections.emptyList());
	}

	JDBCPoolValidator(Log log, 
			JDBCPoolCache poolCache, 
			Iterable<JDBCPoolEnumerator> poolEnumerators, 
			boolean check,
			boolean mcpFeatureEnabled,
			RequestMappers mappers,
			LocalTenantMappingLoader localDatabases,
			String conf,
			OCITenantMappingLoader ociTenantMappingLoader,
			Iterable<JDBCPoolStartupValidator> startupValidators) {
		this.log = log;
		this.poolCache = poolCache;
		this.poolEnumerators = poolEnumerators; 
		this.check = check;
		this.mcpFeatureEnabled = mcpFeatureEnabled;
		this.mappers = mappers;
		this.localMappingLoader = localDatabases;
		this.confPath = conf;
		this.startupValidators = startupValidators;
		// Empty defaults, used as they are unless the loader returns mappings.
		this.pathMappings = new TreeMap<RequestMapper,JDBCPoolLocator>();
		this.poolPathMappings = new TreeMap<JDBCPoolLocator,Set<RequestMapper>>();
		if (localMappingLoader != null) {
			Optional<LocalPathMappings> optionalPathMappings = localMappingLoader.getMappings();
			if (optionalPathMappings.isPresent()) {
				LocalPathMappings localPathMappings = optionalPathMappings.get();
				// Both tables are replaced by the loader's tables. The summary reads them for path
				// overrides.
				pathMappings = localPathMappings.getMappingTable();
				poolPathMappings = localPathMappings.getPoolMappingTable();
			}
		}
	}
	
	public String formatPool(String pool) {
		String formatted = pool;

		if (pool.endsWith("*")){
			formatted = pool.substring(0,pool.length()-1);
		} 
		return formatted;
	}

	@Override
	public void shutdown() {
	}

	@Override
	public void startup() {
		// With check false, startup logs nothing at all.
		if (check) {
			boolean configured = false;
			boolean isInstanceConfigPool = false;
			List<String> poolSentences = new ArrayList<String>();
			for (JDBCPoolEnumerator enumerator: poolEnumerators) {
				for (JDBCPoolLocator locator: enumerator.poolLocators()) {
					// Overwritten for each locator, so the summary header's remote or local
					// wording follows the last locator visited.
					isInstanceConfigPool = locator instanceof OCIPoolLocator ? true : false;
					// Set for every locator found, before any validation. So "No pools configured
					// yet" appears only when no enumerator yields a locator.
					configured = true; // found pool, whatever the status is
					warnIfPoolXmlContainsSecrets(locator);
					DataSourceIdentifier id=  locator.id();

					// A malformed authentication setting skips the pool before any summary line is
					// added, so it is missing from the summary.
					if (malformedMcpDatabaseAuthentication(locator.conf())) {
						log.warning(JDBCPoolMessages.format("INVALID_MCP_DATABASE_AUTHENTICATION", id));
						continue;
					}
					// Application-token pools bypass the pool cache. Their summary status is only
					// VALID or INVALID, decided by validateApplicationTokenPool.
					if (applicationTokenAuthentication(locator.conf())) {
						boolean validated = validateApplicationTokenPool(locator);
						poolSentences.add(getPoolSentence(locator, id, validated ? Validity.VALID : Validity.INVALID));
						if (validated) {
							log.fine("The pool named: " + id + " passed MCP application-token startup validation");
						} else {
							log.warning(mcpApplicationTokenValidationFailureMessage(id));
						}
						continue;
					}
					// A null result is logged as an invalid pool and left out of the summary.
					MaybeValid<JDBCPool> pool = poolCache.poolValidity(locator);
					if (pool==null) {
						log.warning(JDBCPoolMessages.format("INVALID_POOL",id));
						continue;
					}
					// Collect a line per pool for the summary logged at the end.
					Validity status = pool.validity();
					// Added before the switch, so missing, invalid and template pools also appear
					// in the summary with their status.
					poolSentences.add(getPoolSentence(locator, id, status));
					switch (status) {
						case VALID:
							// The database-side version is compared only for pools that connected
							// successfully.
							logVersionMismatch(pool.get());
							log.fine("The pool named: " + id + " is valid");
							configured = true;
							break;
						case NOT_PRESENT:
							log.warning("The pool named: " + id+ " is missing and will be ignored: "+pool.error().getMessage());
							log.fine(pool.error());
							break;
						case INVALID:
							// Template configurations report INVALID, but they are logged at fine
							// level rather than warned about.
							boolean isTemplatePool = isTemplatePool(pool.error());
							if (isTemplatePool) {
								log.fine("The pool named: " + id+ " is a template pool");
								configured = true;
							} else {
								log.warning("The pool named: " + id+ " is invalid and will be ignored: "+pool.error().getMessage());
								log.fine(pool.error());
							}
							break;
						// Any other status logs nothing, though its summary line was already
						// added.
						default:
							break;
					}
				}
			}
			if (!configured) {
				log.info("No pools configured yet");
			} else {
				logPools(poolSentences, log, isInstanceConfigPool);
			}
		}
	}


	/**
	 * Warn in the logs if the pool.xml contains passwords (or any secret)
	 * 
	 * @param locator pool locator
	 */
	private void warnIfPoolXmlContainsSecrets(JDBCPoolLocator locator) {
		// Only path-based locators have a pool.xml on disk to inspect.
		if (!(locator instanceof PathLocator)) {
			return;
		}

		Path poolXml = ((PathLocator) locator).getPoolFolder().resolve(POOLXML);

		try {
			ConfigurationMap conf = ConfigurationMap.read(poolXml);
			for ( String propertyName: conf.propertyNames() ){
				// Names are lowercased with Locale.ROOT before the secret check, so mixed-case
				// names still match and the default locale's case rules play no part.
				if (ConfigurationBase.isSecret(propertyName.toLowerCase(Locale.ROOT))) {
					log.warning(JDBCPoolMessages.format("WARNING_XML_CONTAINS_SECRETS", poolXml, propertyName));
				}
			}
		} catch ( IOException e) {
			// An unreadable or absent pool.xml is only logged at fine level, and startup
			// continues.
			log.fine(e);
		}
	}

	/**
	 * Return message of a pool name, many pool descriptions can be linked to a pool name
	 * @param locator locating the path name
	 * @param id pool identifier
	 * @param status valid or not
	 * @return pool message sentence
	 */
	private String getPoolSentence(JDBCPoolLocator locator, DataSourceIdentifier id, Validity status){

		StringBuilder poolInfo = new StringBuilder();
		// The mapper resolved for the pool folder supplies both the default URL pattern and any
		// host mappings.
		LocalPoolRequestMappers m = new LocalPoolRequestMappers(log, mappers);
		if (locator instanceof PathLocator) {

			Path configPath = ((PathLocator) locator).getPoolFolder();
			RequestMapper mapper = m.mapper(configPath);

			String poolSuffix = poolSuffix(locator, status);
			String mappedPath = mapper.getPattern();
			// Falls back to "/ords" when no request mappers were supplied.
			String contextPath = mappers!=null ? mappers.getContextPath() : "/ords";
			// Removes the eight-character "/default" prefix. For example "/default/hr" becomes
			// "/hr", and the line shows "/ords/hr".
			if (mappedPath.startsWith("/default")){
				mappedPath = mappedPath.substring(8);
			}

			StringBuilder hosts = new StringBuilder();

			// Host lines are built once and appended under each path line this pool produces.
			if (mapper.isHostMapping()){
				for (String host : mapper.hosts()) {
					hosts.append(String.format("\n    host => %-30s", host));
				}
			}

			boolean hasPathOverrides = false;

			// We can have multiple path mappings with the same pool
			for (RequestMapper key : pathMappings.keySet()){
				JDBCPoolLocator pathLocator = pathMappings.get(key);
				String poolPath = contextPath + key.getPattern();
				//Ignore pools that do not have the current mapped path mapping
				if(id.equals(pathLocator.id())) {
					hasPathOverrides = true;
					String formattedLine = String.format("\n  %-35s => %-30s => %-10s", formatPool(poolPath), pathLocator.id().pool(), poolSuffix);
					poolInfo.append(formattedLine);
					poolInfo.append(hosts);
				}
			}
			//Multiple pools for multiple paths
			for(JDBCPoolLocator poolLocator : poolPathMappings.keySet()){
				if(poolLocator.id().equals(locator.id())){
					for(RequestMapper key : poolPathMappings.get(poolLocator)){
						String poolPath = contextPath + key.getPattern();
						hasPathOverrides = true;
						String formattedLine = String.format("\n  %-35s => %-30s => %-10s", formatPool(poolPath), id.pool(), poolSuffix);
						poolInfo.append(formattedLine);
						poolInfo.append(hosts);
					}
				}			
			}

			// When neither table mentions the pool, the mapper's own pattern gives the single
			// line.
			if (!hasPathOverrides) {
				String poolPath = contextPath + mappedPath;
				String formattedLine = String.format("\n  %-35s => %-30s => %-10s", formatPool(poolPath), id.pool(), poolSuffix);
				poolInfo.append(formattedLine);
				poolInfo.append(hosts);
			}

		} else if (locator instanceof OCIPoolLocator) {
			// Locators that are neither path-based nor OCI produce an empty sentence.
			return getRemotePoolSentence((OCIPoolLocator)locator, id, status);
		}	
		return poolInfo.toString();
	}

	/**
	 * The MCP feature is off unless global settings exist and "feature.mcp" parses as true,
	 * case-insensitively. An IOException also counts as off.
	 */
	private static boolean mcpFeatureEnabled(ConfigurationContext configurationContext) {
		try {
			oracle.dbtools.common.SecureConfiguration globalSettings = configurationContext.globalSettings();
			return globalSettings != null && Boolean.parseBoolean(globalSettings.get("feature.mcp", "false"));
		} catch (java.io.IOException e) {
			return false;
		}
	}

	/**
	 * A pool counts as MCP when mcp.scope or mcp.role is non-blank. For example, a valid MCP pool
	 * shows "FEATURE DISABLED [MCP]" when the feature is off, and "VALID [MCP]" when it is on. An
	 * invalid one shows "INVALID [MCP]".
	 */
	private String poolSuffix(JDBCPoolLocator locator, Validity status) {
		if (locator == null) {
			return status.name();
		}
		SecureConfiguration conf = locator.conf();
		if (conf == null) {
			return status.name();
		}
		boolean mcpPool = configured(conf.get(MCP_SCOPE_SETTING))
				|| configured(conf.get(MCP_ROLE_SETTING));
		if (!mcpPool) {
			return status.name();
		}
		return status == Validity.VALID && !mcpFeatureEnabled
				? "FEATURE DISABLED [MCP]"
				: status.name() + MCP_POOL_SUFFIX;
	}

	/**
	 * Looks up the message text by key from the pool message bundle.
	 */
	static String mcpDeepSecValidationFailureMessage(Object poolName) {
		return JDBCPoolMessages.format("MCP_DEEP_SEC_VALIDATION_FAILURE", poolName);
	}

	/**
	 * Builds the warning logged when an application-token pool fails startup validation.
	 */
	static String mcpApplicationTokenValidationFailureMessage(Object poolName) {
		return "The pool named: " + poolName
				+ " failed MCP Deep Sec application-token validation and will be ignored. Verify OAuth/Deep Sec configuration, wallet/JDBC configuration, and ensure the target database is Oracle AI Database 23.26.2 or later.";
	}

	/**
	 * Only the first validator whose supports returns true decides the result, and later
	 * validators are never consulted. A SQLException, no supporting validator, or a missing
	 * configuration all yield false.
	 */
	private boolean validateApplicationTokenPool(JDBCPoolLocator locator) {
		if (locator == null || locator.conf() == null) {
			return false;
		}
		for (JDBCPoolStartupValidator validator : startupValidators) {
			if (!validator.supports(locator)) {
				continue;
			}
			try {
				return validator.validate(locator);
			} catch (SQLException e) {
				log.fine("MCP application-token startup validation failed");
				return false;
			}
		}
		return false;
	}

	/**
	 * An unset setting defaults to "PASSWORD". The value is trimmed and compared
	 * case-insensitively, so " app_token " counts as application-token authentication.
	 */
	private static boolean applicationTokenAuthentication(SecureConfiguration conf) {
		if (conf == null) {
			return false;
		}
		String authentication = conf.get(MCP_DATABASE_AUTHENTICATION_SETTING, "PASSWORD");
		if (authentication == null) {
			return false;
		}
		String normalizedAuthentication = authentication.trim();
		return MCP_APP_TOKEN_AUTHENTICATION.equalsIgnoreCase(normalizedAuthentication)
				|| MCP_APP_TOKEN_WITH_END_USER_TOKEN_AUTHENTICATION.equalsIgnoreCase(normalizedAuthentication);
	}

	/**
	 * Blank values and the three known modes pass, and an unset value defaults to PASSWORD. Any
	 * other value, such as "OAUTH", is malformed and makes startup skip the pool.
	 */
	private static boolean malformedMcpDatabaseAuthentication(SecureConfiguration conf) {
		if (conf == null) {
			return false;
		}
		String configured = conf.get(MCP_DATABASE_AUTHENTICATION_SETTING, "PASSWORD");
		if (configured == null || configured.isBlank()) {
			return false;
		}
		return !MCP_APP_TOKEN_AUTHENTICATION.equalsIgnoreCase(configured.trim())
				&& !MCP_APP_TOKEN_WITH_END_USER_TOKEN_AUTHENTICATION.equalsIgnoreCase(configured.trim())
				&& !"PASSWORD".equalsIgnoreCase(configured.trim());
	}

	/**
	 * Null and whitespace-only values count as not set.
	 */
	private static boolean configured(String value) {
		return value != null && !value.isBlank();
	}

	/**
	 * Return the information for the ORDS instance configuration pool locator,
	 * with its route mapping if there is one.
	 * @param locator OCIPoolLocator of the instance configuration pool
	 * @param id from locator, database identifier
	 * @param status connection validity
	 * @return ORDS instance config pool 
	 */
	private String getRemotePoolSentence(OCIPoolLocator locator, DataSourceIdentifier id, Validity status) {
		StringBuilder poolInfo = new StringBuilder();

		// A null route means no mapping line is appended.
		String host = locator.getPoolConfig().getPoolRouteValue();
		// database identifier
		DataSourceIdentifier dataSourceId = locator.id();

		// Uses a fixed label in the path column because this pool has no local URL mapping.
		String formattedLine = String.format("\n  %-35s => %-30s => %-10s", "ORDS Instance Configuration Pool", dataSourceId.pool(), status.name());
		poolInfo.append(formattedLine);

		if (host != null) {
			// route mapping of the remote pool
			poolInfo.append(String.format("\n    mapping => %-30s", host));
		} 

		return poolInfo.toString();
	}

	/**
	 * Whether the error reports that the pool configuration is a template.
	 * 
	 * @param error Throwable
	 * @return boolean
	 */
	private boolean isTemplatePool(Throwable error) {
		boolean isTemplatePool = false;

		// Only a ConnectionPoolException carries the service error code. Any other error, or null,
		// is not a template.
		if (error instanceof ConnectionPoolException) {
			// Note That error() delegates to cause() if cause(). If cause() is a
			// TranscodedException
			// the transcoded error will be passed back rather than the java.sql exception.
			ConnectionPoolException poolException = (ConnectionPoolException) error;
			isTemplatePool = poolException.error() == ServiceUnavailableError.CONFIGURATION_IS_TEMPLATE;
		}

		return isTemplatePool;
	}

	private void logVersionMismatch(JDBCPool pool) {
		// A failed lookup returns its exception as the second element. That exception is logged at
		// fine level and the comparison is skipped.
		Pair<String, Exception> dbVersion = ValidatedConnectionFactory.getOrdsVersion(pool.conf());
		if (dbVersion.second() != null) {
			log.fine(dbVersion.second());
			return;
		}
		String warVersion = normalizeVersion(Version.INSTANCE.getVersion());		
		String databaseVersion = normalizeVersion(dbVersion.first());
		String warReleaseSegment = releaseSegment(warVersion);
		String databaseReleaseSegment = releaseSegment(databaseVersion);
		if (warReleaseSegment != null && databaseReleaseSegment != null
				&& !warReleaseSegment.equals(databaseReleaseSegment)) {
			log.warning(JDBCPoolMessages.from("ORDS_VERSION_MISMATCH_WARNING", warVersion, databaseVersion).toString());
		}
	}

	/**
	 * Treats null, empty and whitespace-only versions alike as absent.
	 */
	private String normalizeVersion(String version) {
		if (version == null) {
			return null;
		}
		String trimmed = version.trim();
		return trimmed.isEmpty() ? null : trimmed;
	}

	private String releaseSegment(String version) {
		if (version == null) {
			return null;
		}
		// find takes the first digits.digits run anywhere in the text, so "v 23.4.0" yields
		// "23.4".
		Matcher matcher = RELEASE_SEGMENT_PATTERN.matcher(version);
		if (!matcher.find()) {
			return null;
		}
		return matcher.group(1) + "." + matcher.group(2);
	}
	
	private void logPools(List<String> poolSentences, Log log, boolean isInstanceConfigPool) {
		String poolType = isInstanceConfigPool ? "remote" : "local";
		// The header names the instance configuration document for remote pools, or otherwise the
		// databases folder under confPath.
		StringBuilder validPoolInfo = new StringBuilder("\n\nMapped " + poolType + " pools from " + (isInstanceConfigPool ? "ORDS Instance Configuration document" : this.confPath + File.separator + "databases") + ":");
		// Sorts the caller's list in place. Every sentence starts with a newline and indentation,
		// so the order follows the displayed path or label.
		Collections.sort(poolSentences);

		for (String poolSentence : poolSentences) {
			validPoolInfo.append(poolSentence);
		}
		validPoolInfo.append("\n\n");
		log.info(validPoolInfo.toString());
	}

	private static final Pattern RELEASE_SEGMENT_PATTERN = Pattern
			.compile("(\\d+)\\.(\\d+)");
	private static final String MCP_POOL_SUFFIX = " [MCP]";
	private static final String MCP_DATABASE_AUTHENTICATION_SETTING = "db.authentication";
	private static final String MCP_APP_TOKEN_AUTHENTICATION = "APP_TOKEN";
	private static final String MCP_APP_TOKEN_WITH_END_USER_TOKEN_AUTHENTICATION =
			"APP_TOKEN_WITH_END_USER_TOKEN";
	private static final String MCP_ROLE_SETTING = "mcp.role";
	private static final String MCP_SCOPE_SETTING = "mcp.scope";
	private final RequestMappers mappers;
	//Path mappings of the local pools
	private Map<RequestMapper,JDBCPoolLocator> pathMappings;
	private final JDBCPoolCache poolCache;
	private final Iterable<JDBCPoolEnumerator> poolEnumerators;
	private final Iterable<JDBCPoolStartupValidator> startupValidators;
	private final Log log;
	/**
	 * Inverse of pathMappings, from a pool to each request mapper that serves it. It is replaced
	 * by the loader's table when mappings exist.
	 */
	private Map<JDBCPoolLocator,Set<RequestMapper>> poolPathMappings;

	/**
	 * Computed by the injected constructor from the legacy, folder and OCI flags. It gates all of
	 * startup.
	 */
	private final boolean check;
	private final boolean mcpFeatureEnabled;
	private final LocalTenantMappingLoader localMappingLoader;
	private final String confPath;
	private static final String POOLXML = "pool.xml";
}
