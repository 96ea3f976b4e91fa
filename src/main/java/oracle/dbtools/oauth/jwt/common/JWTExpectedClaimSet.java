package oracle.dbtools.oauth.jwt.common;

/**
 * The claims a token must carry with the given values (issuer, audience).
 */
public class JWTExpectedClaimSet extends ClaimSet {

    /**
     * ClaimSet rejects duplicate names, so each claim is expected at most once.
     */
    public JWTExpectedClaimSet(final JWTClaim... claims) throws JWTClaim.InvalidJWTClaimsException {
        super(claims);
    }
}
