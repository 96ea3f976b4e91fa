package oracle.dbtools.rest.sso.cache;

import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.sql.SQLException;

import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchema;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchemas;
import oracle.dbtools.plugin.api.logging.Log;

public class SSOPrincipalCache {
    private final LoadingCache<SSOPrincipalRequest, RoleBasedPrincipal> ssoLoadingCache;
    
    public SSOPrincipalCache(Log log, CacheConfigurations cacheConf) {
        // Cache expiry and size come from the principals cache configuration. Keys are the whole
        // request, so equal requests share one entry.
        ssoLoadingCache = cacheConf.principals().cacheBuilder().build(new CacheLoaderForRoleTranslation(log));
    }
    
    /**
     * Goes directly to cache for each unique schema + database + role mapping --- we cache when null or not
     *
     * @param schemaValue
     * @param callbackHandler
     * @param jdbcAuthenticatedSchemas
     * @param dataSourceTarget
     * @param principals
     * @return the mapped principal, or null if the schema does not match or has no role mapping
     * @throws SQLException
     */
    public RoleBasedPrincipal getPrincipal(String schemaValue, 
                                           CallbackHandler callbackHandler,
                                           JDBCAuthenticatedSchemas jdbcAuthenticatedSchemas, 
                                           SchemaConnectionFactory dataSourceTarget, 
                                           RoleBasedPrincipals principals) throws SQLException {
      
      // only allow the schema of the connected data source
      if (dataSourceTarget != null && dataSourceTarget.id().schema().equals(schemaValue)) {
        SSOPrincipalRequest request = new SSOPrincipalRequest(schemaValue, callbackHandler, jdbcAuthenticatedSchemas, dataSourceTarget, principals);
        // A value is never null because the loader stores a placeholder. Loader exceptions arrive
        // wrapped as UncheckedExecutionException.
        RoleBasedPrincipal principal = ssoLoadingCache.getUnchecked(request);
        // check if our NULL principal role placeholder is there and return null if it has not been changed 
        if (NULL_ROLE_NAME.equals(principal.getName())) {
          return null;
        } else {
          // role was found
          return principal;
        }
      } else {
        // user does not match connected schema
        return null;
      }
    }
  
  private final class CacheLoaderForRoleTranslation extends CacheLoader<SSOPrincipalRequest, RoleBasedPrincipal> {
    private final Log log;
    private static final String LOG_LEVEL = "FINEST";
    
    private CacheLoaderForRoleTranslation(Log log) {
      this.log = log;
    }

    @Override
    public RoleBasedPrincipal load(SSOPrincipalRequest principalRequest) throws Exception {
      // at each load authenticate the schema against the database and use its role mapping
      log("invoking cache load for: " + principalRequest);
      RoleBasedPrincipal principal = null;
      
      // Get Authenticated Schema Based On Role Mapping
      JDBCAuthenticatedSchema autheticatedSchemas = principalRequest.jdbcAuthenticatedSchemas.authenticateSSO(principalRequest.dataSourceTarget, principalRequest.schemaValue, principalRequest.callbackHandler);
      
      // if the result is non-null put this principal in the cache
      if (autheticatedSchemas != null) {
        principal = autheticatedSchemas.principal();
      } else {
        // Put a NULL role placeholder so a missing role mapping is cached too
        log("NULL principal after role mapping for: " + principalRequest);
        // Guava caches reject null loader results, so a placeholder principal is cached instead.
        // This also stops repeated database lookups for unmapped schemas.
        principal = principalRequest.principals.builder(NULL_ROLE_NAME).build();
      }
      
      return principal;
    }

    private void log(String message) {
      if (LOG_LEVEL.equals("FINEST")) {
        log.finest(message);
      } else {
        log.info(message);
      }
    }
  }

    private final String NULL_ROLE_NAME = "__ORDS_NULL_ROLE__";
}
