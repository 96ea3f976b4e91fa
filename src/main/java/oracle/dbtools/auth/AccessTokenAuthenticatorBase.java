package oracle.dbtools.auth;

import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * Base class for authentication based on bearer tokens.
 */
public abstract class AccessTokenAuthenticatorBase extends SessionAuthenticatorBase {

    /**
     * Constructor.
     * @param challenges Object to use for building challenges. Required.
     */
    public AccessTokenAuthenticatorBase(final Challenges challenges) {
        // If a bearer challenge fails verification, we return an
        // "invalid_token" error. 
        invalidToken = challenges
                .builder(BEARER)
                .error(ERROR_INVALID_TOKEN, ERROR_INVALID_TOKEN_DESCRIPTION)
                .build();
        // Both challenges use the Bearer scheme and are built once per instance. They are shared
        // by every result this authenticator returns.
        clientPrivilegesChanged = challenges
                .builder(BEARER)
                .error(PRIVS_CHANGED, PRIVS_CHANGED_DESC)
                .build();
    }
    
    /**
     * Subclasses check the raw token, which has the scheme prefix and surrounding whitespace
     * removed. The result they return must not be null, because verify(CallbackHandler) calls
     * isValid() on it.
     */
    protected abstract AuthenticationResult verify(final String token);
    
    /**
     * Subclasses return this inside a result when a token is rejected with the "privs_changed"
     * error.
     */
    protected AuthenticationChallenge clientPrivilegesChangedChallenge() {
        return clientPrivilegesChanged;
    }
    
    /**
     * Subclasses return this inside a result when a token fails verification with the
     * "invalid_token" error.
     */
    protected AuthenticationChallenge invalidTokenChallenge() {
        return invalidToken;
    }
    
    /**
     * Determines if the bearer token of a valid result should be preserved.
     * When this method returns true, the bearer token is stored in the 
     * result's context using {@link #BEARER_TOKEN_ATTRIBUTE} as the key.
     * 
     * @return true when the bearer token should be preserved. The default implementation
     * always returns false.
     */
    protected boolean preserveBearerToken() {
        return false;
    }

    @Override
    public AuthenticationResult verify(final CallbackHandler callbackHandler) {
        final HeaderCallback authorization = new HeaderCallback("Authorization");
        callback(callbackHandler, authorization);
        final String value = authorization.getValue();
        // The prefix test ignores case, so "bearer abc" and "BEARER abc" are both accepted. A
        // missing header, or one using another scheme, falls through to an UNKNOWN result so that
        // other authenticators can still try the request.
        if (value != null && isBearerToken(value)) {
            final String token = bearerToken(value);
            // bearerToken never returns null, so this branch is always taken. A header holding
            // only "Bearer" yields an empty token, and that empty string is still passed to
            // verify(String).
            if (token != null) {
                final AuthenticationResult result = verify(token);
                // If we got a valid result and we were requested to preserve the token, store it.
                if (result.isValid() && preserveBearerToken()) {
                    // The token is stored only on VALID results. The builder drops the context for
                    // every other status.
                    return result
                             .modify()
                             .context(BEARER_TOKEN_ATTRIBUTE, token)
                             .build();
                } else {
                    return result;
                }
            }
        }
        return AuthenticationResult.unknown();
    }

    private final AuthenticationChallenge clientPrivilegesChanged;
    private final AuthenticationChallenge invalidToken;

    /**
     * Authorization scheme name for bearer tokens.
     */
    public static final String BEARER = "Bearer";
    /**
    * Attribute name to hold the bearer token value. 
    */
    public static final String BEARER_TOKEN_ATTRIBUTE = AccessTokenAuthenticatorBase.class.getName() + "." + "bearerToken";
    /**
     * "invalid_token" error code string.
     */
    private static final String ERROR_INVALID_TOKEN = "invalid_token";
    /**
     * "invalid_token" error description.
     */
    private static final Translatable ERROR_INVALID_TOKEN_DESCRIPTION = new TranslatableMessage(AuthMessages.class, "BearerTokens.0", "The provided token is expired, revoked, malformed, or invalid for other reasons", new Object[0]);
    /**
     * "privs_changed" error code string.
     */
    private static final String PRIVS_CHANGED = "privs_changed";
    private static final Translatable PRIVS_CHANGED_DESC = new TranslatableMessage(AuthMessages.class, "BearerTokens.2", "The provided token is revoked because the client requires more privileges.", new Object[0]);

    /**
     * Returns the value of the Authorization header without the
     * <code>Bearer&nbsp;</code> prefix.
     * @param headerValue Authorization header. Required.
     * @return Value of the Authorization header without the
     * <code>Bearer&nbsp;</code> prefix.
     */
    private static String bearerToken(final String headerValue) {
        // A header no longer than the scheme name, such as "Bearer", has no token part, so an
        // empty string is returned instead of calling substring.
        if (headerValue.length() <= BEARER.length()) {
            return "";
        } else {
            // The token starts one character past the scheme name, skipping a single separator.
            // For "Bearer  abc " the substring is " abc ", which trims to "abc".
            return headerValue.substring(BEARER.length() + 1).trim();
        }
    }

    /**
     * This only checks the prefix, so a value such as "BearerX" also matches.
     */
    private static boolean isBearerToken(final String headerValue) {
        return headerValue.toLowerCase().startsWith(BEARER.toLowerCase());
    }
}
