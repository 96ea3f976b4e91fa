/*
 * Authenticates requests whose path info begins with /_/par/ by splitting the rest into a token
 * and a target endpoint. The token is looked up through the schema's PAR cache using the injected
 * connection and decoder, and the PARMatcher picks the pattern tuple that fits the endpoint and
 * HTTP method. A match yields a valid result carrying a PAR principal built from the tuple's
 * alias, the endpoint as redirect and the tuple's handler id, while a missing endpoint or no match
 * yields invalid. Requests outside the prefix, an unset or false feature flag, or a lookup that
 * throws leave the result unknown.
 */
package oracle.dbtools.rest.par;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;

import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.PARBasedPrincipal;
import oracle.dbtools.auth.PARBasedPrincipals;
import oracle.dbtools.auth.RequestAuthenticator;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.par.cache.PARCache;
import oracle.dbtools.rest.par.state.PAREntity;
import oracle.dbtools.rest.par.state.PARPatternTuple;
import oracle.dbtools.rest.par.state.PARStateDecoder;
import oracle.dbtools.rest.resource.cache.SchemaCaches;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

/**
 * Authenticator class that authenticates the PAR endpoint
 *
 */
@Provides
@Priority(ring = 4, value = Integer.MAX_VALUE)
public class PARURIAuthenticator implements RequestAuthenticator, Authenticator {

    private final Connection conn;
    /**
     * Null when the optional setting is absent; authenticate treats null the same as false.
     */
    private final Boolean parEnabled;
    private final PARBasedPrincipals principals;
    private final PARStateDecoder decoder;
    private final Log log;
    private final PARCache parCache;
    private final PARMatcher parMatcher;


    /**
     * Checked by log(); while it holds FINEST every message goes to log.finest.
     */
    private static final String LOG_LEVEL = "FINEST";

    /**
     * Compared literally by startsWith and also used as a regex by replaceFirst, which matches it
     * literally because it holds no regex metacharacters.
     */
    private static final String PAR_PREFIX = "/_/par/";

    /**
     * Constructor for Authenticator class for PAR endpoint
     *
     * @param conn         database connection
     * @param parEnabled   whether PAR is enabled or not
     * @param principals   PAR principals handler
     * @param decoder      decoder for database entries
     * @param log          logger
     * @param schemas      schema caches
     * @param schema       target schema identifier
     * @param parMatcher   matcher
     */
    @Inject
    public PARURIAuthenticator(@Named("ords") Connection conn, @Optional @Named("security.par.enabled") Boolean parEnabled, PARBasedPrincipals principals, PARStateDecoder decoder, Log log,
                               SchemaCaches schemas, URLMappingTargetIdentifier schema, PARMatcher parMatcher) {
        this.conn = conn;
        this.parEnabled = parEnabled;
        this.principals = principals;
        this.decoder = decoder;
        // Resolved once here, so every request uses the PAR cache of the schema identified at
        // construction.
        this.parCache = schemas.schemaCache(schema).pars();
        this.log = log;
        this.parMatcher = parMatcher;
    }

    public AuthenticationResult authenticate(CallbackHandler callbackHandler, HttpServletRequest request) {
        AuthenticationResult result =  AuthenticationResult.unknown();
        if (Boolean.TRUE.equals(parEnabled) && request != null) {
            String pathInfo = request.getPathInfo();
            if (pathInfo != null && pathInfo.startsWith(PAR_PREFIX)) {
                log("[PAR] request matches PAR endpoint.");
                // Example: /_/par/abc123/orders/7 becomes abc123/orders/7, and the slash at index
                // 6 gives token abc123 and endpoint orders/7.
                String parts = pathInfo.replaceFirst(PAR_PREFIX, "");
                int separatorIndex = parts.indexOf("/");
                String token = "";
                String endpoint = "";
                // Index -1 (no slash) or 0 (empty token) means there is no token and endpoint pair
                // to check.
                if (separatorIndex <= 0) {
                    log("[PAR] Missing target URL.");
                    result = AuthenticationResult.invalid();
                    return result;
                }

                token = parts.substring(0, separatorIndex);
                endpoint = parts.substring(separatorIndex + 1);

                try {
                    // getPAR returns null for unknown or expired tokens, while failures of its
                    // availability check reach here as exceptions.
                    PAREntity parEntity = getPARCache().getPAR(conn, decoder, token);
                    PARPatternTuple matchingPAR = parMatcher.getMatchingTuple(parEntity, endpoint, request.getMethod());
                    if (parEntity != null && matchingPAR != null) {
                        PARBasedPrincipal.Builder builder = principals.builder(matchingPAR.getAlias());
                        builder = builder.addRedirect(endpoint).handlerId(matchingPAR.getHandlerId());
                        PARBasedPrincipal parPrincipal = builder.build();
                        log("[PAR] Auth success.");
                        result = AuthenticationResult.valid(parPrincipal).modify().add(parPrincipal).build();
                    } else {
                        log("[PAR] Auth failure.");
                        result = AuthenticationResult.invalid();
                    }

                } catch (Exception e){
                    // The result stays unknown, not invalid, when the lookup or the match throws.
                    log("[PAR] Exception getting matching par details from DB.");
                }

            }
            return result;
        }
        return result;
    }

    /**
     * Protected so a subclass can supply a different cache.
     */
    protected PARCache getPARCache() {
        return parCache;
    }

    public AuthenticationResult authenticate(CallbackHandler callbackHandler) {
        // With no request, the null check in the other overload makes this return unknown.
        return authenticate(callbackHandler, null);
    }

    private void log(String message) {
        if ("FINEST".equals(LOG_LEVEL)) {
            log.finest(message);
        } else {
            log.info(message);
        }
    }

}
