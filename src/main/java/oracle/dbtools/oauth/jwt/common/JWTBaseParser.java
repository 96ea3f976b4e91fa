/*
 * Verifies a raw token string and returns its claims, built from a JWTProfileVerifier that uses
 * the injected key-state provider and log. The profile attached to the verified token's key state
 * supplies the allowed scopes and roles, the role claim name, the skew and age limits, and the
 * expected issuer and audience. Time claims are checked first, then issuer, audience and the
 * required claims. If a claims check fails, the verifier's key state is refreshed and the whole
 * check runs once more; a second failure propagates to the caller.
 */
package oracle.dbtools.oauth.jwt.common;

import jakarta.json.Json;

import java.security.SignatureException;
import java.time.Clock;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.dbtools.auth.jwt.InvalidTimeValueException;
import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.oauth.jwt.profile.common.JWTProfile;
import oracle.dbtools.oauth.jwt.profile.common.JWTProfileVerifier;
import oracle.dbtools.oauth.jwt.schema.JWTParser;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.logging.Log;

public class JWTBaseParser implements JWTParser {
    protected final JWKStateProvider jwkStateProvider;
    protected final Clock clock;
    protected final Log log;
    private final List<String> allowedScopes;
    private final List<String> allowedRoles;

    public JWTBaseParser(final JWKStateProvider jwkStateProvider, final Clock clock, final Log log, final List<String> allowedScopes, final List<String> allowedRoles) {
        super();
        this.jwkStateProvider = jwkStateProvider;
        this.clock = clock;
        this.log = log;
        this.allowedScopes = allowedScopes;
        this.allowedRoles = allowedRoles;
    }

    @Override
    public JWTClaimsSet parse(final String token) throws InvalidTimeValueException, JWTClaim.InvalidJWTClaimsException, InvalidJWTException, InvalidJWKStateException, SignatureException {
        // A null or empty token ends here with an IllegalArgumentException, before any verifier is
        // built.
        IllegalArgumentChecker.ifNullOrEmptyThrowIAE(token);
        // A new verifier is built on every call, so the refresh in the catch block below is made
        // on the same instance that just failed.
        final JWTVerifier jwtVerifier = new JWTProfileVerifier(jwkStateProvider, this.log);
        try {
            final JWTClaimsSet jwtClaimsSet = this.getJWTClaimsSet(token, jwtVerifier);
            return jwtClaimsSet;
        }
        catch (JWTClaim.InvalidJWTClaimsException claimsException) {
            // Claims may fail against a stale key state; refresh and retry once
            jwtVerifier.refreshJWKState();
            // Only InvalidJWTClaimsException leads to the retry; signature, token and key-state
            // errors from the first attempt leave the method at once. The retry is not guarded, so
            // any exception it throws reaches the caller.
            final JWTClaimsSet jwtClaimsSet2 = this.getJWTClaimsSet(token, jwtVerifier);
            return jwtClaimsSet2;
        }
    }

    private JWTClaimsSet getJWTClaimsSet(final String token, final JWTVerifier jwtVerifier) throws SignatureException, InvalidJWTException, InvalidJWKStateException, JWTClaim.InvalidJWTClaimsException {
        final JWTState jwtState = jwtVerifier.parse(token);
        final JWTProfile jwtProfile = jwtState.getJWKState().getJWTProfile();
        // A non-null profile list replaces the constructor's list outright, even when it is empty;
        // for example, a profile returning [] means no allow-list-eligible scope survives
        // filtering, whatever this parser was given.
        final List<String> effectiveAllowedScopes = (jwtProfile.getAllowedScopes() == null) ? this.allowedScopes : jwtProfile.getAllowedScopes();
        final List<String> effectiveAllowedRoles = (jwtProfile.getAllowedRoles() == null) ? this.allowedRoles : jwtProfile.getAllowedRoles();
        final JWTClaimsSet jwtClaimsSet = new JWTClaimsSet(effectiveAllowedScopes, jwtState.getPayload(), jwtProfile.getRoleClaimName(), effectiveAllowedRoles);
        // Time claims are verified before issuer and audience, so a token that is both expired and
        // for the wrong audience fails on the time check.
        final JWTTimeClaimsVerifier jwtTimeClaimsVerifier = this.createJWTTimeClaimsVerifier(jwtProfile.getAllowedSkew(), jwtProfile.getAllowedAge(), this.clock, this.log);
        jwtTimeClaimsVerifier.verify(jwtClaimsSet);
        final JWTExpectedClaimsVerifier jwtExpectedClaimsVerifier = this.createJWTExpectedClaimsVerifier(jwtProfile.getIssuer(), jwtProfile.getAudience(), JWTBaseParser.REQUIRED_CLAIMS, this.log);
        jwtExpectedClaimsVerifier.verify(jwtClaimsSet);
        return jwtClaimsSet;
    }

    private JWTExpectedClaimsVerifier createJWTExpectedClaimsVerifier(final String issuer, final String audience, final Set<String> requiredClaims, final Log log) throws JWTClaim.InvalidJWTClaimsException {
        final JWTClaim issClaim = new JWTClaim("iss", Json.createValue(issuer));
        final JWTClaim audClaim = new JWTClaimArrayAware("aud", Json.createValue(audience));
        final JWTExpectedClaimSet jwtClaimsSet = new JWTExpectedClaimSet(issClaim, audClaim);
        final JWTExpectedClaimsVerifier verifier = new JWTExpectedClaimsVerifier(jwtClaimsSet, requiredClaims, log);
        return verifier;
    }

    private JWTTimeClaimsVerifier createJWTTimeClaimsVerifier(final TimeDuration allowedSkew, final TimeDuration allowedAge, final Clock clock, final Log log) {
        final JWTTimeClaimsVerifier verifier = new JWTTimeClaimsVerifier(allowedSkew, allowedAge, log) {
            @Override
            protected Instant currentTime() {
                return clock.instant();
            }
        };
        return verifier;
    }

    /**
     * Claim names that the expected-claims verifier is given as required for every token,
     * alongside the profile's issuer and audience values.
     */
    private static final Set<String> REQUIRED_CLAIMS = new HashSet<String>() {
        private static final long serialVersionUID = 4482512515912641540L;
        
        {
            this.add("exp");
            this.add("aud");
            this.add("iss");
            this.add("sub");
        }
    };
}
