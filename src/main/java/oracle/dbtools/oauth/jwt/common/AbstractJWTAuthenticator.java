/*
 * Authenticates bearer access tokens by handing each token to a sequence of JWTParser instances
 * and turning the first decisive outcome into an AuthenticationResult. verify(String) walks the
 * parsers in iteration order and stops at the first result whose status is not UNKNOWN. The
 * private verify(String, JWTParser) parses the claims, requires a non-blank string sub claim, and
 * builds a role-based or a scope-based principal. Bad time values or bad claims make the token
 * invalid with a challenge. Malformed tokens, key-state or signature errors and illegal arguments
 * leave it unknown, so the next parser gets a try.
 */
package oracle.dbtools.oauth.jwt.common;

import jakarta.json.JsonValue;

import java.security.SignatureException;
import java.util.List;
import java.util.Optional;

import oracle.dbtools.auth.AccessTokenAuthenticatorBase;
import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.AuthenticationStatus;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.ScopeBasedPrincipal;
import oracle.dbtools.auth.ScopeBasedPrincipals;
import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.auth.jwt.InvalidTimeValueException;
import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.oauth.jwt.schema.JWTParser;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * <p>
 * Base class for implementing REST Authenticators for JWS/JWE tokens
 * </p>
 *
 */
public abstract class AbstractJWTAuthenticator extends AccessTokenAuthenticatorBase {

    private final Iterable<? extends JWTParser> jwtParsers;
    private final Log log;
    private final ScopeBasedPrincipals scopeBasedPrincipals;
    private final RoleBasedPrincipals roleBasedPrincipals;

    /**
     * Create and initialize AbstractJWTAuthenticator. 
     * @param challenges
     * @param scopeBasedPrincipals
     * @param log 
     * @param jwtParsers
     * @param roleBasedPrincipals
     * @throws Exception 
     */
    public AbstractJWTAuthenticator(
            final Challenges challenges,
            final ScopeBasedPrincipals scopeBasedPrincipals,
            final Log log,
            Iterable<? extends JWTParser> jwtParsers,
            RoleBasedPrincipals roleBasedPrincipals) throws Exception {
        super(challenges);
        this.jwtParsers = jwtParsers;
        this.scopeBasedPrincipals = scopeBasedPrincipals;
        this.roleBasedPrincipals = roleBasedPrincipals;
        this.log = log;
    }

    /**
     * Verify Access Token
     *
     * Tries each parser in turn until one gives a result other than unknown.
     *
     * @param token
     * @return AuthenticationResult
     */
    @Override
    protected AuthenticationResult verify(String token) {
        // Null or empty tokens fail with IllegalArgumentException before any parser runs.
        IllegalArgumentChecker.ifNullOrEmptyThrowIAE(token);

        AuthenticationResult result = AuthenticationResult.unknown();

        // Tokens beginning with a tilde are reported as unknown without consulting any parser.
        if (token.startsWith("~")) {
            return AuthenticationResult.unknown();
        }

        // With no parsers the initial unknown result is returned; if every parser answers unknown,
        // the last parser's unknown result is returned.
        for (JWTParser jwtParser : jwtParsers) {
            result = verify(token, jwtParser);
            if (!AuthenticationStatus.UNKNOWN.equals(result.status())) {
                break;
            }
        }

        return result;
    }

    /**
     * Bearer tokens are preserved.
     * @return 
     */
    protected boolean preserveBearerToken() {
        return true;
    }

    /**
     * Verify a token and authenticate based on token claim set. 
     * @param token
     * @param jwtParser
     * @return 
     */
    private AuthenticationResult verify(final String token, JWTParser jwtParser) {
        AuthenticationResult result = null;
        try {
            final JWTClaimsSet jwtClaimsSet = jwtParser.parse(token);
            // An empty claims set is treated as undecided, which lets verify(String) move on to
            // the next parser.
            if (jwtClaimsSet.size() == 0) {
                result = AuthenticationResult.unknown();
            } else {
                Optional<JWTClaim> subject = jwtClaimsSet.getJWTClaim("sub");
                // The subject must be present, non-null, a JSON string and contain a
                // non-whitespace character; e.g. a sub of "  " trims to length 0, so the token is
                // invalid rather than unknown, and that ends the parser loop.
                if (subject.isEmpty() || subject.get().hasNullValue()
                        || subject.get().getValue().getValueType() != JsonValue.ValueType.STRING
                        || subject.get().getStringValue().trim().length() < 1) {
                    result = AuthenticationResult.invalid(invalidTokenChallenge());

                } else if (jwtClaimsSet.isRoleBased()) {
                    List<String> rolesNames = jwtClaimsSet.getRoles();
                    RoleBasedPrincipal principal = roleBasedPrincipals.builder(subject.get().getStringValue())
                            .add(rolesNames).build();
                    result = AuthenticationResult.valid(principal);
                } else {
                    List<String> scopeNames = jwtClaimsSet.getScopes();
                    ScopeBasedPrincipal principal = scopeBasedPrincipals.builder(subject.get().getStringValue())
                            .add(scopeNames).build();
                    result = AuthenticationResult.valid(principal);
                }
            }
        } catch (InvalidTimeValueException e) {
            log.info(e.getMessage());
            result = AuthenticationResult.invalid(invalidTokenChallenge());
        } catch (JWTClaim.InvalidJWTClaimsException e) {
            log.info(e.getMessage());
            result = AuthenticationResult.invalid(invalidTokenChallenge());
        } catch (InvalidJWTException e) {
            log.info(e.getMessage());
            result = AuthenticationResult.unknown();
        } catch (InvalidJWKStateException e) {
            log.info(e.getMessage());
            result = AuthenticationResult.unknown();
        } catch (SignatureException e) {
            log.info(e.getMessage());
            result = AuthenticationResult.unknown();
        } catch (IllegalArgumentException e) {
            log.info(e.getMessage());
            result = AuthenticationResult.unknown();
        }

        // Every branch above assigns result, so this guard only keeps the method from ever
        // returning null.
        if (result == null) {
            result = AuthenticationResult.unknown();
        }

        return result;
    }
}
