/*
 * Checks the bearer JWT on an incoming MCP request and either rejects the request or returns a
 * wrapped copy that carries the caller's identity. authenticate runs a fixed sequence of checks.
 * The request URI must parse, the Authorization header must use the Bearer scheme, and the token
 * must parse and verify through the JWT parser. The claims must then grant server access under the
 * configured access mode, and a non-blank subject must be present. Each failure sends an error
 * response with a WWW-Authenticate challenge and returns null, so callers must stop when they get
 * null. On success the principal and audit attributes are attached, and the raw token stays in the
 * wrapper until it is consumed or cleared.
 */
package oracle.dbtools.ords.mcp.access;

import jakarta.inject.Inject;

import java.io.IOException;
import java.security.Principal;
import java.security.SignatureException;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.ScopeBasedPrincipal;
import oracle.dbtools.auth.ScopeBasedPrincipals;
import oracle.dbtools.auth.jwt.InvalidTimeValueException;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.auth.TrustedHostUrl;
import oracle.dbtools.http.auth.TrustedHostUrlResolver;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.oauth.jwt.common.InvalidJWKStateException;
import oracle.dbtools.oauth.jwt.common.InvalidJWTException;
import oracle.dbtools.oauth.jwt.common.JWTClaim;
import oracle.dbtools.oauth.jwt.common.JWTClaimsSet;
import oracle.dbtools.oauth.jwt.schema.JWTParser;
import oracle.dbtools.ords.mcp.audit.McpRequestAuditAttributes;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class McpRequestAuthenticator {

    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String WWW_AUTHENTICATE_HEADER = "WWW-Authenticate";

    private static final String CHALLENGE_PARAM_ERROR = "error";
    private static final String CHALLENGE_PARAM_RESOURCE_METADATA = "resource_metadata";
    private static final String CHALLENGE_PARAM_SCOPE = "scope";

    private static final String ERROR_INVALID_REQUEST = "invalid_request";
    private static final String ERROR_INVALID_TOKEN = "invalid_token";
    private static final String ERROR_INSUFFICIENT_SCOPE = "insufficient_scope";

    /**
     * Typed as the general JWTParser so the full constructor can take any parser; the injected
     * constructor passes an McpJWTParser.
     */
    private final JWTParser parser;
    private final ScopeBasedPrincipals scopeBasedPrincipals;
    private final RoleBasedPrincipals roleBasedPrincipals;
    private final McpAccessPolicy accessPolicy;
    private final Log log;
    private final HttpRequests requests;
    private final TrustedHostUrlResolver trustedHostUrlResolver;

    @Inject
    public McpRequestAuthenticator(
            McpJWTParser parser,
            ScopeBasedPrincipals scopeBasedPrincipals,
            RoleBasedPrincipals roleBasedPrincipals,
            McpAccessPolicy accessPolicy,
            Log log,
            TrustedHostUrlResolver trustedHostUrlResolver
    ) {
        // Fills in the shared HttpRequests instance and delegates, so injection needs only the
        // other six collaborators.
        this(
                parser,
                scopeBasedPrincipals,
                roleBasedPrincipals,
                accessPolicy,
                log,
                HttpRequests.getInstance(),
                trustedHostUrlResolver
        );
    }

    /**
     * Takes every collaborator explicitly and rejects any null with a NullPointerException that
     * names the argument.
     */
    public McpRequestAuthenticator(
            JWTParser parser,
            ScopeBasedPrincipals scopeBasedPrincipals,
            RoleBasedPrincipals roleBasedPrincipals,
            McpAccessPolicy accessPolicy,
            Log log,
            HttpRequests requests,
            TrustedHostUrlResolver trustedHostUrlResolver
    ) {
        this.parser = Objects.requireNonNull(parser, "parser");
        this.scopeBasedPrincipals = Objects.requireNonNull(scopeBasedPrincipals, "scopeBasedPrincipals");
        this.roleBasedPrincipals = Objects.requireNonNull(roleBasedPrincipals, "roleBasedPrincipals");
        this.accessPolicy = Objects.requireNonNull(accessPolicy, "accessPolicy");
        this.log = Objects.requireNonNull(log, "log");
        this.requests = Objects.requireNonNull(requests, "requests");
        this.trustedHostUrlResolver = Objects.requireNonNull(trustedHostUrlResolver, "trustedHostUrlResolver");
    }

    public HttpServletRequest authenticate(
            HttpServletRequest request,
            HttpServletResponse response
    ) throws IOException {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(response, "response");
        // The URI is checked first, so a malformed URI gets a plain 400 with no challenge, even
        // when no token is sent.
        if (hasInvalidRequestUri(request, response)) {
            return null;
        }
        String authorization = request.getHeader(AUTHORIZATION_HEADER);
        // The scheme match ignores case and checks only the prefix, so "bearer abc" passes; a
        // missing or non-Bearer header gives 401 with error invalid_request.
        if (authorization == null
                || !authorization.toLowerCase(Locale.ROOT)
                .startsWith("Bearer".toLowerCase(Locale.ROOT))) {
            unauthorized(response, mcpBearerChallenge(request, ERROR_INVALID_REQUEST));
            return null;
        }
        String token = bearerToken(authorization);
        // A header of just "Bearer" or "Bearer" plus spaces leaves an empty token and gives 401
        // with invalid_token.
        if (token.isEmpty()) {
            unauthorized(response, mcpBearerChallenge(request, ERROR_INVALID_TOKEN));
            return null;
        }
        JWTClaimsSet claimsSet;
        try {
            claimsSet = parser.parse(token);
        } catch (InvalidTimeValueException | InvalidJWTException | InvalidJWKStateException | SignatureException | JWTClaim.InvalidJWTClaimsException e) {
            log.info(e.getMessage());
            unauthorized(response, mcpBearerChallenge(request, ERROR_INVALID_TOKEN));
            return null;
        }
        // A token that verifies but lacks the required role or scope gets 403 with
        // insufficient_scope, not 401.
        if (!hasServerAccess(claimsSet)) {
            forbidden(response, mcpBearerChallenge(request, ERROR_INSUFFICIENT_SCOPE));
            return null;
        }
        // A sub claim that is absent, not a string, or blank makes the token unusable and gives
        // 401 invalid_token.
        JWTClaim subjectClaim = claimsSet.getJWTClaim("sub").orElse(null);
        String subject;
        try {
            subject = subjectClaim == null ? null : subjectClaim.getStringValue();
        } catch (JWTClaim.InvalidJWTClaimsException e) {
            unauthorized(response, mcpBearerChallenge(request, ERROR_INVALID_TOKEN));
            return null;
        }
        if (subject == null || subject.isBlank()) {
            unauthorized(response, mcpBearerChallenge(request, ERROR_INVALID_TOKEN));
            return null;
        }
        // Issuer is optional: a missing or non-string iss is recorded as null rather than
        // rejected.
        String issuer = optionalClaimString(claimsSet, "iss");

        // The modified request carries a principal built from roles or scopes and three attributes
        // that are read back through McpRequestAuditAttributes; the mode attribute follows the
        // token's own role-based flag, not the configured access mode.
        HttpServletRequest authenticated = requests.modify(request)
                .principal(principal(subject, claimsSet))
                .addAttribute(McpRequestAuditAttributes.OAUTH_SUB, subject)
                .addAttribute(McpRequestAuditAttributes.OAUTH_ISSUER, issuer)
                .addAttribute(
                        McpRequestAuditAttributes.OAUTH_MODE,
                        claimsSet.isRoleBased()
                                ? McpRequestAuditAttributes.MODE_ROLE
                                : McpRequestAuditAttributes.MODE_SCOPE
                )
                .build();
        // Wrapping keeps the raw token out of request attributes, so it can be reached only
        // through the static helpers below.
        return new AuthenticatedRequest(authenticated, token);
    }

    /**
     * Hands the token out once: the first call on a wrapped request gets it and later calls get
     * null. Any request not built by authenticate also gets null, including one wrapped again
     * around it, because only a direct instance is checked.
     */
    public static String consumeAuthenticatedBearerToken(HttpServletRequest request) {
        return request instanceof AuthenticatedRequest ? ((AuthenticatedRequest) request).consumeToken() : null;
    }

    /**
     * Drops the held token without reading it; other request types are ignored.
     */
    static void clearAuthenticatedBearerToken(HttpServletRequest request) {
        if (request instanceof AuthenticatedRequest) {
            ((AuthenticatedRequest) request).clearToken();
        }
    }

    /**
     * Holds the bearer token beside the authenticated request; the synchronized methods make
     * read-and-clear atomic, so two threads cannot both obtain the token.
     */
    private static final class AuthenticatedRequest extends HttpServletRequestWrapper {
        private String token;

        AuthenticatedRequest(HttpServletRequest request, String token) {
            super(request);
            this.token = token;
        }

        synchronized String consumeToken() {
            String result = token;
            token = null;
            return result;
        }

        synchronized void clearToken() {
            token = null;
        }
    }

    /**
     * Returns the claim as a string, or null when it is absent or its value is not a string.
     */
    private static String optionalClaimString(JWTClaimsSet claimsSet, String claimName) {
        JWTClaim claim = claimsSet.getJWTClaim(claimName).orElse(null);
        if (claim == null) {
            return null;
        }
        try {
            return claim.getStringValue();
        } catch (JWTClaim.InvalidJWTClaimsException e) {
            return null;
        }
    }

    /**
     * Role-based tokens become a RoleBasedPrincipal holding their roles; every other token becomes
     * a ScopeBasedPrincipal holding its scopes.
     */
    private Principal principal(String subject, JWTClaimsSet claimsSet) {
        if (claimsSet.isRoleBased()) {
            RoleBasedPrincipal principal = roleBasedPrincipals.builder(subject)
                    .add(claimsSet.getRoles())
                    .build();
            return principal;
        }
        ScopeBasedPrincipal principal = scopeBasedPrincipals.builder(subject)
                .add(claimsSet.getScopes())
                .build();
        return principal;
    }

    private boolean hasServerAccess(JWTClaimsSet claimsSet) {
        // In JWT_ROLE mode the token must be role-based and include the ORDS_MCP_SERVER role; in
        // any other mode only the scope list is checked for the server-wide scope.
        if (accessPolicy.mode() == McpAccessMode.JWT_ROLE) {
            return claimsSet.isRoleBased() && claimsSet.getRoles().contains("ORDS_MCP_SERVER");
        }
        return claimsSet.getScopes().contains("urn:oracle:dbtools:ords:mcpserver:all");
    }

    // Skips the scheme name and the separator that follows it.
    private static String bearerToken(String value) {
        // "Bearer" is six characters, so "Bearer" alone returns empty; for "Bearer abc" the
        // substring starts at index 7 and yields "abc" after trimming.
        if (value.length() <= "Bearer".length()) {
            return "";
        }
        return value.substring("Bearer".length() + 1).trim();
    }

    private String mcpBearerChallenge(HttpServletRequest request, String error) {
        // Builds a challenge such as Bearer error="invalid_token" followed by optional parts. The
        // resource_metadata part is added only when a trusted host URL resolves for the request,
        // and the scope part only in JWT_SCOPE mode.
        StringBuilder builder = new StringBuilder("Bearer");
        builder.append(" ")
                .append(CHALLENGE_PARAM_ERROR)
                .append("=\"")
                .append(error)
                .append("\"");
        TrustedHostUrl trustedHostUrl = trustedHostUrlResolver.resolve(request);
        if (trustedHostUrl != null) {
            builder.append(", ")
                    .append(CHALLENGE_PARAM_RESOURCE_METADATA)
                    .append("=\"")
                    .append(trustedHostUrl.absoluteUrl(
                            "/.well-known/oauth-protected-resource/mcp",
                            null
                    ))
                    .append("\"");
        }
        if (accessPolicy.mode() == McpAccessMode.JWT_SCOPE) {
            builder.append(", ")
                    .append(CHALLENGE_PARAM_SCOPE)
                    .append("=\"")
                    .append("urn:oracle:dbtools:ords:mcpserver:all")
                    .append("\"");
        }
        return builder.toString();
    }

    private static boolean hasInvalidRequestUri(
            HttpServletRequest request,
            HttpServletResponse response
    ) throws IOException {
        try {
            // Only URIs.IllegalURIException marks the URI as invalid, and its message becomes the
            // text of the 400 response.
            UriRequest.uriRequest(request).uri().toURI();
            return false;
        } catch (URIs.IllegalURIException e) {
            badRequest(response, e.getMessage());
            return true;
        }
    }

    private static void badRequest(HttpServletResponse response, String message) throws IOException {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, message);
    }

    private static void unauthorized(HttpServletResponse response, String challenge) throws IOException {
        // The challenge header is set before sendError, because sendError commits the response.
        response.setHeader(WWW_AUTHENTICATE_HEADER, challenge);
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    private static void forbidden(HttpServletResponse response, String challenge) throws IOException {
        // Same as unauthorized but sends 403; it is used when the token is valid yet grants no
        // server access.
        response.setHeader(WWW_AUTHENTICATE_HEADER, challenge);
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
    }
}
