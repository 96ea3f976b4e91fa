/*
 * Reads per-schema setting overrides from the ords_metadata.user_ords_properties view and turns
 * the acceptable ones into a SecureConfiguration for a data source target. At construction it
 * collects the overridable settings: those flagged canOverride whose type is String or has a
 * static valueOf(String). Every later step checks property keys against that map. Rows are loaded
 * by UserPropertiesLoader only on a cache miss, keyed by the target id, so refreshConf is the way
 * to force a fresh read. Each value is checked by calling its setting type's valueOf reflectively,
 * and values that fail are logged and dropped rather than reported.
 */
package oracle.dbtools.common.config.db;

import com.google.common.cache.Cache;

import jakarta.inject.Inject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeReflections;

@Provides
@ApplicationScoped
public class SchemaOverride {
    private final Log log;
    /**
     * Rows read for each pool identifier; size and expiry come from the schemaPropertyOverrides
     * cache configuration, so a stored list is reused until it is invalidated or evicted.
     */
    private final Cache<String, List<UserOrdsProperty>> poolCache;
    /**
     * Overridable settings by name, fixed at construction; a key absent here is ignored by both
     * conf and parseConf.
     */
    private final Map<String, ConfigurationSetting> settings;

    /**
     * Run by UserPropertiesLoader only after canAccessUserProperties has not ruled the view out.
     */
    private static final String ORDS_PROPERTIES_STMT =
            "select * from ords_metadata.user_ords_properties";

    // see if the user_ords_properties view is available to us
    // This can be exposed when ORDS installs the user_ords_properties view on a schema / pdb
    // so with this we can read the properties setup for our target
    private static final String PLSQL_DBMS_UTILITY_RESOLVE_TABLE =
          "DECLARE "
        + " schema  VARCHAR2(30); "
        + "part1 VARCHAR2(30); "
        + "part2 VARCHAR2(30); "
        + "dblink  VARCHAR2(30); "
        + "part1_type  NUMBER(10); "
        + "object_number NUMBER(10);"
        + "BEGIN "
        + " dbms_utility.name_resolve('ords_metadata.user_ords_properties', 0, "
        + "schema, part1, part2, dblink, part1_type, object_number);"
        + "END;";

    @Inject
    public SchemaOverride(Log log, CacheConfigurations confs, TypeReflections types) {
        this.log = log;
        poolCache = confs.schemaPropertyOverrides().cacheBuilder().build();
        settings = overrideableSettings(log, types);
    }

    public SecureConfiguration conf(DataSourceTarget target, Connection conn) {
        return conf(target, conn, false);
    }
    
    public SecureConfiguration refreshConf(DataSourceTarget target, Connection conn) {
        return conf(target, conn, true);
    }

    /**
     * Returns null, not an empty configuration, when the descriptor does not support overrides or
     * when no connection can be obtained, so callers must handle null.
     */
    private SecureConfiguration conf(DataSourceTarget target, Connection conn, boolean refresh) {
        SecureConfiguration   retval = null;
        try {
            if (!target.connectionDescriptor().supportsConfigurationOverride()) {
                return retval;
            }
            String identifier = target.id().toString();
            // Invalidating before the lookup makes the cache call the loader again, which
            // re-queries the view on the connection chosen below.
            if (refresh) {
                poolCache.invalidate(identifier);
            }
            if (conn != null) {
            	retval = conf(identifier, conn);
            } else {
	            try (Connection newConn = target.getConnection()) {
	            	retval = conf(identifier, newConn);
	            }
            }
        } catch (SQLException | ConnectionPoolException e) {
            log.fine("Exception reported when attempting to get Schema Configuration overrides.");
            log.fine(e);
        }
        return retval;
    }

    /**
     * Unlike conf, converts each accepted value into its typed form and keeps secrets as their
     * secret value without parsing. Keys that are not overridable, or whose value is null or
     * empty, are skipped, and the LinkedHashMap keeps the iteration order of rawConf's map.
     */
    public Map<String, Object> parseConf(SecureConfiguration rawConf) {
        Map<String, Object> parsedConf = new LinkedHashMap<>();
        for (Map.Entry<String, TextOrTextSecret> configSetting : rawConf.toMap().entrySet()) {
            String key   = configSetting.getKey();
            TextOrTextSecret value = configSetting.getValue();
            if (!settings.containsKey(key) || NullOrEmpty.nullOrEmpty(value)) {
                continue;
            }
            try {
                if (value.isSecret()) {
                    parsedConf.put(key, value.getSecret());
                } else {
                    // For example, for a setting whose type has a static valueOf(String) such as
                    // Integer, text "30" becomes the Integer 30, while "abc" throws
                    // InvocationTargetException and the key is left out with a warning.
                    Object parsedValue = invokeValueOf(key, value.getText());
                    log.fine(
                        "ConfigurationSetting " + key + " has a valid override value in USER_ORDS_PROPERTIES.");
                    parsedConf.put(key, parsedValue);
                }
            } catch (NoSuchMethodException
                | SecurityException
                | IllegalAccessException
                | IllegalArgumentException
                | InvocationTargetException e) {
                log.warning(
                    "ConfigurationSetting "
                        + key
                        + " has an override value in USER_ORDS_PROPERTIES but the value is invalid");
                log.finer(e);
            }
        }
        return parsedConf;
    }

    /**
     * Shares the cache with conf, so the first caller for a pool identifier decides which
     * connection loads the rows, and a load failure yields an empty list. Visibility is compared
     * case-insensitively, so "public" also matches.
     */
    public List<UserOrdsProperty> publicProperties(String poolIdentifier, Connection conn) {
        List<UserOrdsProperty> publicProperties = new ArrayList<>();
        try {
            List<UserOrdsProperty> userProperties = poolCache.get(poolIdentifier, loader(conn));
            for (UserOrdsProperty property : userProperties) {
                if ("PUBLIC".equalsIgnoreCase(property.visibility())) {
                    publicProperties.add(property);
                }
            }
        } catch (ExecutionException e) {
            log.fine(e);
        }

        return publicProperties;
    }
    
    /**
     * Overridable so a different loader can be supplied; a loader is created on every lookup but
     * only runs on a cache miss.
     */
    protected UserPropertiesLoader loader(Connection conn) {
    	return new UserPropertiesLoader(log, conn);
    }

    /**
     * Called from the constructor, so an override must not rely on subclass fields, which are not
     * yet set at that point.
     */
    protected Map<String, ConfigurationSetting> overrideableSettings(Log log, TypeReflections types) {
        // which settings can be overriden at schema level?  Tagged "override" true in ConfigurationSetting
        Map<String, ConfigurationSetting> allSettings =
            types.singletons()
                .qualifiedInstances(ConfigurationSetting.class)
                .stream()
                .collect(
                    Collectors.toMap(
                        q -> q.qualifier().name(),
                        q -> (ConfigurationSetting) q.get(),
                        (setting1, setting2) -> setting1,
                        TreeMap::new));
        Map<String, ConfigurationSetting> overrideableSettings = new HashMap<>();

        for (Map.Entry<String, ConfigurationSetting> setting : allSettings.entrySet()) {
            ConfigurationSetting confSetting = setting.getValue();
            if (confSetting.canOverride()) {
                // check string or static valueOf method to handle
                try {
                    // String settings are accepted without a lookup because invokeValueOf uses
                    // String.valueOf(Object) for them.
                    if (confSetting.type() == String.class) {
                        overrideableSettings.put(setting.getKey(), confSetting);
                        continue;
                    }
                    // getMethod sees only public methods, inherited ones included; a type without
                    // a public valueOf(String) throws NoSuchMethodException and the setting is
                    // logged and left out.
                    Method valueOfMethod = confSetting.type().getMethod("valueOf", String.class);
                    // An instance valueOf would need an object of the setting type to call it on,
                    // so only static methods qualify.
                    if (Modifier.isStatic(valueOfMethod.getModifiers())) {
                        overrideableSettings.put(setting.getKey(), confSetting);
                    }
                } catch (NoSuchMethodException | SecurityException e) {
                    log.fine(
                        "ConfigurationSetting "
                            + setting.getKey()
                            + " has override attribute set to true but the class type does not have a"
                            + " static valueOf(String) method");
                    log.fine(e);
                }
            }
        }
        return overrideableSettings;
    }

    /**
     * Used by the public conf methods. Keeps the original text of each valid value and uses
     * invokeValueOf only as a check, so the returned configuration holds strings. Invalid values
     * are logged at finer level and dropped, and a loader failure gives an empty configuration.
     */
    SecureConfiguration conf(String poolIdentifier,  Connection conn) {
        ConfigurationMap.Builder conf = ConfigurationMap.builder();
        try {
            // Guava's Cache.get runs the loader only when the identifier has no entry and wraps a
            // checked exception from it in ExecutionException.
            List<UserOrdsProperty> userProperties = poolCache.get(poolIdentifier, loader(conn));
            for (UserOrdsProperty property : userProperties) {
                if (settings.containsKey(property.key()) && !NullOrEmpty.nullOrEmpty(property.value())) {
                    try {
                        invokeValueOf(property.key(), property.value());
                        log.fine("ConfigurationSetting " + property.key() + " has a valid override value in USER_ORDS_PROPERTIES.");
                        conf.add(property.key(), property.value());
                    } catch (
                            NoSuchMethodException
                            | SecurityException
                            | IllegalAccessException
                            | IllegalArgumentException
                            | InvocationTargetException e) {
                        log.finer(
                                "ConfigurationSetting "
                                        + property.key()
                                        + " has an override value in USER_ORDS_PROPERTIES but the value is invalid");
                        log.finer(e);
                    }
                }
            }
        } catch (ExecutionException e) {
            log.fine(e);
        }
        return conf.build();
    }

    /**
     * Precondition: key is present in settings, which both callers check first. The static method
     * is invoked with the setting object as receiver, which a static call ignores; a failure
     * inside valueOf arrives as InvocationTargetException.
     */
    private Object invokeValueOf(String key, String value)
        throws NoSuchMethodException,
            SecurityException,
            IllegalAccessException,
            InvocationTargetException {
        Method valueOfMethod;
        if (settings.get(key).type() == String.class) {
            valueOfMethod = settings.get(key).type().getMethod("valueOf", Object.class);
        } else {
            valueOfMethod = settings.get(key).type().getMethod("valueOf", String.class);
        }
        return valueOfMethod.invoke(settings.get(key), value);
    }
    
    /**
     * Cache loader bound to one connection; it reads the view on that connection and never closes
     * it, leaving that to the caller.
     */
    public static class UserPropertiesLoader implements Callable<List<UserOrdsProperty>> {
    	private final Connection conn;
    	private final Log log;

    	protected UserPropertiesLoader(Log log, Connection conn) {
    		this.log = log;
    		this.conn = conn;
    	}
		@Override
		public List<UserOrdsProperty> call() throws Exception {
	        return userProperties(conn);
		}

	    /**
	     * Returns an empty list when the view is unreachable or the query fails, and that empty
	     * list is cached like any other result.
	     */
	    protected List<UserOrdsProperty> userProperties(Connection conn) {
	        List<UserOrdsProperty> userProperties = new ArrayList<>();
	        if (canAccessUserProperties()) {
	            try (Statement stmt = conn.createStatement();
	                ResultSet rs = stmt.executeQuery(ORDS_PROPERTIES_STMT); ) {

	                while (rs.next()) {
	                    userProperties.add(userProperties(rs));
	                }
	            } catch (SQLException e) {
	                log.fine("SQLException reported while trying to read USER_ORDS_PROPERTIES view");
	                log.fine(e);
	            }
	        }

	        return userProperties;
	    }

	    /**
	     * Maps the row the cursor is on into a UserOrdsProperty by column name; the caller must
	     * have advanced the cursor with next first.
	     */
	    UserOrdsProperty userProperties(ResultSet rs) throws SQLException {
	        return UserOrdsProperty.builder()
	            .key(rs.getString("key"))
	            .value(rs.getString("value"))
	            .comments(rs.getString("comments"))
	            .createdBy(rs.getString("created_by"))
	            .createdOn(rs.getDate("created_on"))
	            .scope(rs.getString("scope"))
	            .updatedBy(rs.getString("updated_by"))
	            .updatedOn(rs.getDate("updated_on"))
	            .visibility(rs.getString("visibility"))
	            .build();
	    }

	    /**
	     * Probes the view by running a PL/SQL block that resolves its name. Only an error whose
	     * message says the object does not exist yields false; success and any other SQLException
	     * yield true, leaving the following query to decide.
	     */
	    private boolean canAccessUserProperties() {
	        try (PreparedStatement stmt = conn.prepareStatement(PLSQL_DBMS_UTILITY_RESOLVE_TABLE);
	            ResultSet rs = stmt.executeQuery(); ) {

	            return true;
	        } catch (SQLException e) {
	            if (e.getMessage().contains("object ords_metadata.user_ords_properties does not exist")) {
	                log.fine("SQLException reported while trying to read USER_ORDS_PROPERTIES view");
	                log.fine(e);
	                return false;
	            }
	        }
	        return true;
	    }
    }
   
}
