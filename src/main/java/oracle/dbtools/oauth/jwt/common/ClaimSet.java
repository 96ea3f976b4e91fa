package oracle.dbtools.oauth.jwt.common;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import oracle.dbtools.common.validation.IllegalArgumentChecker;

/**
 * Claims by name, in the order given; a name may occur once.
 */
public class ClaimSet {
    /**
     * The LinkedHashMap keeps the order the claims were given, so claims() yields expected claims
     * in that order and the first failing one is the one reported.
     */
    private final Map<String, JWTClaim> claims = new LinkedHashMap<>();

    /**
     * @param claims the claims. Required.
     * @throws JWTClaim.InvalidJWTClaimsException when two claims have the same name.
     */
    public ClaimSet(final JWTClaim... claims) throws JWTClaim.InvalidJWTClaimsException {
        IllegalArgumentChecker.ifNullThrowIAE((Object) claims);
        for (final JWTClaim claim : claims) {
            // putIfAbsent keeps the first claim of a name. A second claim with that name fails the
            // whole set instead of replacing the first.
            if (this.claims.putIfAbsent(claim.getName(), claim) != null) {
                throw new JWTClaim.InvalidJWTClaimsException("JSON Web Token Validation Error: Duplicate Claim " + claim.getName());
            }
        }
    }

    /**
     * @param name the claim name.
     * @return the claim of that name, empty when there is none.
     */
    public Optional<JWTClaim> getJWTClaim(final String name) {
        return Optional.ofNullable(claims.get(name));
    }

    /**
     * @return the number of claims.
     */
    public int size() {
        return claims.size();
    }

    Collection<JWTClaim> claims() {
        return Collections.unmodifiableCollection(claims.values());
    }
}
