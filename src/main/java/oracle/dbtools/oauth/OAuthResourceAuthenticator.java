/*
 * Authenticates requests that carry an opaque access token by looking the token up through
 * OAuthProvider.accessGranted. verify first removes any diagnostic handle and returns an unknown
 * result for crypto tokens and JWTs. It then maps the provider's outcome to valid, or to invalid
 * with one of two challenges. Each outcome is also logged at FINEST together with the token's
 * diagnostic suffix, when the token has one.
 */
package oracle.dbtools.oauth;

import jakarta.inject.Inject;

import java.util.logging.Level;

import oracle.dbtools.auth.AccessTokenAuthenticatorBase;
import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@Priority(ring = 0, value = Integer.MAX_VALUE)
public class OAuthResourceAuthenticator extends AccessTokenAuthenticatorBase implements Authenticator
{
    private final Log log;

    private final OAuthProvider provider;
    /**
     * These values are written as oauth_auth_result in the FINEST log line.
     */
    private static final String AUTH_RESULT_INVALID = "invalid";
    private static final String AUTH_RESULT_UNKNOWN = "unknown";
    private static final String AUTH_RESULT_VALID = "valid";

    @Inject
    OAuthResourceAuthenticator(Log log, Challenges challenges, OAuthProvider provider)
    {
    	super(challenges);
        this.log = log;
        this.provider = provider;
    }


    @Override
    protected AuthenticationResult verify(String token)
    {
        RoleBasedPrincipal principal = null;

        // The stripped token is what gets looked up, while logging keeps the original token so its
        // diagnostic suffix can still be found.
        String dbToken = OAuthTokenDiagnostics.withoutDiagnosticHandle(token);
        if (dbToken == null) {
            logPresentedDiagnosticSuffix(token, AUTH_RESULT_UNKNOWN, "missing_token");
            return AuthenticationResult.unknown();
        }
        // Tokens starting with "~" are left undecided rather than rejected, since this
        // authenticator does not check them.
        if (dbToken.startsWith("~")) {
            logPresentedDiagnosticSuffix(token, AUTH_RESULT_UNKNOWN, "ignored_crypto_token");
            return AuthenticationResult.unknown();
        }
        // Ignore JWTs: they have three dot-separated segments
        if (dbToken.split("\\.").length == 3) {
            // split drops trailing empty strings, so "a.b.c" gives three parts and is skipped
            // here, while "a.b." gives two and goes on to the provider lookup.
            logPresentedDiagnosticSuffix(token, AUTH_RESULT_UNKNOWN, "ignored_jwt");
            return AuthenticationResult.unknown();
        }
        // An OAuthException from the lookup is answered with the client-privileges-changed
        // challenge instead of the generic invalid-token one.
        try {
            principal = provider.accessGranted(dbToken);
        } catch (OAuthException e) {
            log.fine(e);
            logPresentedDiagnosticSuffix(token, AUTH_RESULT_INVALID, "client_privileges_changed");
            return AuthenticationResult.invalid(clientPrivilegesChangedChallenge());
        }
        // A null principal means the token was not found or has expired.
        if (principal == null) {
            logPresentedDiagnosticSuffix(token, AUTH_RESULT_INVALID, "expired_or_not_found");
            return AuthenticationResult.invalid(invalidTokenChallenge());
        }
        logPresentedDiagnosticSuffix(token, AUTH_RESULT_VALID, null);
        return AuthenticationResult.valid(principal);
    }

    /**
     * Returns at once below FINEST, so the suffix is never computed, and logs nothing when the
     * token has no diagnostic suffix. A failed lookup logs e.g. "[OAuth]
     * oauth_presented_token_handle=<suffix> oauth_auth_result=invalid
     * oauth_failure_reason=expired_or_not_found".
     */
    private void logPresentedDiagnosticSuffix(String token, String authResult, String failureReason) {
        if (!log.isLoggable(Level.FINEST)) {
            return;
        }
        String suffix = OAuthTokenDiagnostics.presentedDiagnosticSuffix(token);
        if (suffix != null) {
            StringBuilder message = new StringBuilder("[OAuth] oauth_presented_token_handle=").append(suffix)
                    .append(" oauth_auth_result=").append(authResult);
            if (failureReason != null) {
                message.append(" oauth_failure_reason=").append(failureReason);
            }
            log.finest(message.toString());
        }
    }
}
