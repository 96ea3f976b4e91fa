package oracle.dbtools.oauth.jwt.common;

import java.util.Optional;
import java.util.Set;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Checks that the claims of a token hold every required claim, each with a value other than
 * null, and meet each expected claim.
 */
public class JWTExpectedClaimsVerifier {
    private final JWTExpectedClaimSet expectedClaims;
    private final Set<String> requiredClaims;
    private final Log log;

    public JWTExpectedClaimsVerifier(final JWTExpectedClaimSet expectedClaims, final Set<String> requiredClaims, final Log log) {
        this.expectedClaims = expectedClaims;
        this.requiredClaims = requiredClaims;
        this.log = log;
    }

    /**
     * @param claims the claims of the token.
     * @throws JWTClaim.InvalidJWTClaimsException naming the first claim that is missing or has an
     * unexpected value.
     */
    public void verify(final JWTClaimsSet claims) throws JWTClaim.InvalidJWTClaimsException {
        // Required claims are checked first. A token lacking a claim that is both required and
        // expected is reported as missing, not as unexpected.
        for (final String required : requiredClaims) {
            final Optional<JWTClaim> claim = claims.getJWTClaim(required);
            // A claim present with a JSON null value counts as missing.
            if (claim.isEmpty() || claim.get().hasNullValue()) {
                log.fine("JSON Web Token lacks the required claim " + required);
                throw new JWTClaim.InvalidJWTClaimsException("JSON Web Token Validation Error: Missing Required Claim " + required);
            }
        }
        for (final JWTClaim expected : expectedClaims.claims()) {
            // An absent claim is passed as null, and it never matches.
            if (!expected.matches(claims.getJWTClaim(expected.getName()).orElse(null))) {
                log.fine("JSON Web Token claim " + expected.getName() + " does not have the expected value");
                throw new JWTClaim.InvalidJWTClaimsException("JSON Web Token Validation Error: Unexpected Value Of Claim " + expected.getName());
            }
        }
    }
}
