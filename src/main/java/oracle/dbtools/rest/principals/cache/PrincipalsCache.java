/*
 * Resolves an OAuth bearer token to a role-based principal and caches the result, keyed by a
 * GetPrincipalRequest built from the connection, the principals set and the token. On a miss the
 * inner loader runs these steps in order: it reads the installation status, checks that the
 * approval behind the token is still valid, reads session state as a CLOB and parses it into a
 * principal, then adds an expiration when the database can supply one. getPrincipal serves an
 * entry only while it reports itself valid. Entries without an expiration are evicted right after
 * use, so every lookup of such a token reloads it from the database.
 */
package oracle.dbtools.rest.principals.cache;

import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.logging.Level;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.common.jdbc.ClobReader;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.logging.Log;

public class PrincipalsCache {

    // ORDS installation state
    public enum ORDSStatus { AVAILABLE, INSTALL_ERROR, INSTALLING, UNAVAILABLE, UNINSTALL_ERROR, UNINSTALLING, UPGRADE_ERROR, UPGRADING, VALIDATE_ERROR, VALIDATING

    }

    /**
     * Package-private, and the same Log is handed to the loader so both log to one place.
     */
    final Log                                                                   log;
    /**
     * Holds the principal with an optional expiration; its loader may throw or return null, and
     * both outcomes reach getPrincipal.
     */
    private final LoadingCache<GetPrincipalRequest, CachedRoleBasedPrincipal>   principalsCache;

    public PrincipalsCache(Log log, CacheConfigurations cacheConf) {
        this.log = log;
        // Size and eviction policy come from the principals cache configuration; every miss is
        // filled by the loader below.
        this.principalsCache = cacheConf.principals()
                                        .cacheBuilder()
                                        .build(new CacheLoaderForPrincipalRequest(log));
    }

    /**
     * Only drops the cached entry and runs no SQL; the next getPrincipal for this token reloads it
     * through the loader.
     */
    public void deleteBearerToken(Connection conn, RoleBasedPrincipals principals,  String bearerToken) throws SQLException {
        GetPrincipalRequest request = new GetPrincipalRequest(conn, principals, bearerToken);
        this.principalsCache.invalidate(request);
    }

    public RoleBasedPrincipal getPrincipal(Connection conn, RoleBasedPrincipals principals,  String bearerToken) throws SQLException {
        GetPrincipalRequest   principalRequest = new GetPrincipalRequest(conn,  principals, bearerToken);

        // getUnchecked runs the loader on a miss, so a miss costs several database calls;
        // exceptions thrown by the loader reach the caller wrapped in an unchecked cache
        // exception.
        // A token without session state loads as null, which the cache does not store but reports
        // as InvalidCacheLoadException.
        CachedRoleBasedPrincipal cachedPrincipal;
        try {
            cachedPrincipal = principalsCache.getUnchecked(principalRequest);
        } catch (CacheLoader.InvalidCacheLoadException e) {
            // A missing session state is treated the same as an unknown token and falls through to
            // return null.
            cachedPrincipal = null;
        }

        if ( cachedPrincipal != null) {
            if ( !cachedPrincipal.hasExpiration() ) {
                // No expiration known, so do not keep the entry cached
                principalsCache.invalidate(principalRequest);
                return cachedPrincipal.getPrincipal();
            } else if (cachedPrincipal.isValid() ) {
                return cachedPrincipal.getPrincipal();
            } else {
                // Expired, remove entry from cache
                principalsCache.invalidate(principalRequest);
            }
        }

        // Reached when the token is unknown, or its cached entry has expired; an expired entry
        // has been evicted, so the next call reloads it.
        return null;
    }


    private final class CacheLoaderForPrincipalRequest extends
            CacheLoader<GetPrincipalRequest, CachedRoleBasedPrincipal> {
        private final Log log;

        private CacheLoaderForPrincipalRequest(Log log) {
            this.log = log;
        }

        /**
         * Reads only the first row of the status view; an empty view leaves isAvailable false, and
         * load then answers service unavailable. Example: status UPGRADING gives false, while
         * UPGRADE_ERROR gives true.
         */
        public boolean isORDSAvailable( Connection conn) {

            boolean isAvailable = false;

            try (PreparedStatement stmt = conn.prepareStatement("select status from ords_metadata.ords_status");
                 ResultSet rs = stmt.executeQuery()) {
                final boolean hasNext = rs.next();

                if( hasNext ) {
                    final String rawStatus = rs.getString("status");
                    isAvailable = !ORDSStatus.INSTALLING.name().equals(rawStatus) &&
                                  !ORDSStatus.UPGRADING.name().equals(rawStatus) &&
                                  !ORDSStatus.VALIDATING.name().equals(rawStatus) &&
                                  !ORDSStatus.UNINSTALLING.name().equals(rawStatus);
                }

            } catch(SQLException e) {
                final int sqlErrorCode = e.getErrorCode();
                if ( sqlErrorCode == 904 || sqlErrorCode == 942 ) {
                    //904 invalid identifier
                    //942 object doesn't exist

                    // Older ORDS versions may not have the ORDS_STATUS view or
                    // status column in that view.
                    log.finest("[OAuth] Potential mismatch of ORDS version: status column or ORDS_STATUS view missing.");

                    // Without the view there is no status to read, so the loader carries on as
                    // though the schema is ready.
                    isAvailable = true;
                } else {
                    log.finest("[OAuth] Unexpected error determining if ORDS is available for OAuth operations.");
                    // handle maps the SQL error to an HTTP error exception, which is thrown from
                    // here and aborts the load.
                    throw JDBCServletResponseExceptions.handle(e);
                }
            }

            return isAvailable;
        }

        /**
         * All database calls use the connection from the request key. The availability check and
         * the approval check both run before the session state is read, so an unavailable service
         * or a revoked approval ends the load by throwing and never yields a principal.
         */
        @Override
        public CachedRoleBasedPrincipal load(GetPrincipalRequest getPrincipalRequest)
                throws Exception {

            RoleBasedPrincipals principals = getPrincipalRequest.principals;
            String sessionState = null;

            if (!isORDSAvailable(getPrincipalRequest.conn)) {
                throw PrincipalsCacheException.serviceUnavailable();
            }

            // Throws when the approval is not reported as true, even if session state for the
            // token still exists.
            validateApprovalFromBearer( getPrincipalRequest.conn, getPrincipalRequest.bearerToken );

            try (
                CallableStatement call = getPrincipalRequest.conn.prepareCall("begin ? := ORDS_METADATA.OAUTH.STATE_FROM_BEARER(p_bearer_token => ?); end;");
            ) {

                // The function result is fetched as a CLOB and turned into a string through a
                // line-by-line reader; a NULL CLOB leaves sessionState null.
                call.registerOutParameter(1, Types.CLOB);
                call.setString(2, getPrincipalRequest.bearerToken);
                call.execute();

                Clob clob = call.getClob(1);
                if (clob != null) {
                    try (BufferedReader reader = new BufferedReader( new ClobReader(clob) )) {
                        sessionState = IOStreamsProvider.getInstance().asStringReadByLine(reader);
                    }
                }

                if (NullOrEmpty.nullOrEmpty(sessionState)) {
                    // Returning null makes the cache raise InvalidCacheLoadException, which
                    // getPrincipal turns into a null principal.
                    return null;
                }

                // The session state text is parsed by the principals set that was passed in with
                // the request.
                RoleBasedPrincipal principal = principals.fromString(sessionState);
                CachedRoleBasedPrincipal.Builder builder = CachedRoleBasedPrincipal.builder()
                                                                                   .principal(principal);

                try (
                    CallableStatement call2 = getPrincipalRequest.conn.prepareCall("begin ? := ORDS_METADATA.OAUTH.bearer_expiration(p_bearer_token => ?); end;");
                ) {

                    call2.registerOutParameter(1, Types.NUMERIC);
                    call2.setString(2, getPrincipalRequest.bearerToken);
                    call2.execute();

                    // A NULL function result arrives here as null and is handed to the builder
                    // unchanged.
                    BigDecimal expirationInSeconds = call2.getBigDecimal(1);
                    // If this call fails, the builder keeps only the principal, and getPrincipal
                    // then evicts the entry after one use.
                    builder = builder.expiration(expirationInSeconds);

                } catch (SQLException e) {
                    // BEARER_EXPIRATION may be missing in older ORDS schemas; keep the principal without expiration
                    log.fine("Cannot get OAuth custom client bearer token expiration. Upgrade ORDS");
                }

                return builder.build();

            } catch (SQLException e) {

                    // Covers failures of the session state call only; a failed expiration call is
                    // caught by the inner handler and the load still succeeds.
                    throw new InternalServerException(e);

            } catch (IOException e) {

                // Raised while the CLOB is being read.
                throw new InternalServerException(e);
            }

        }

        /**
         * Checks that the approval behind the bearer token is still valid.
         */
        private void validateApprovalFromBearer( Connection conn, String bearerToken ) {

            try (
                CallableStatement call = conn.prepareCall("begin ? := ORDS_METADATA.OAUTH.BEARER_APPROVAL_VALID(?); end;");
            ){

                    // The function returns its answer as text. Boolean.parseBoolean accepts only
                    // true in any letter case, so "TRUE" passes, while "Y", "false" or a NULL
                    // result all fail the check.
                    call.registerOutParameter(1, Types.VARCHAR);
                    call.setString(2, bearerToken);
                    call.execute();

                    String rawBool = call.getString(1);
                    if ( log.isLoggable(Level.FINE) ) {
                        log.fine("Approval still valid: " + rawBool);
                    }
                    Boolean stillValid = Boolean.parseBoolean(rawBool);
                    if ( stillValid == false ) {
                        // Approval invalid or already deleted
                        throw PrincipalsCacheException.invalidClient();
                    }

                }  catch (SQLException e) {

                    // Database errors here become an internal server error rather than an invalid
                    // client result.
                    throw new InternalServerException(e);
                }
  
        }

    }

}
