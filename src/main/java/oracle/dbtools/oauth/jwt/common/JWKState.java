package oracle.dbtools.oauth.jwt.common;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import oracle.dbtools.common.cache.HasAge;
import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.oauth.jwt.profile.common.JWTProfile;

/**
 * Container for JWKs definitions, with accessors for querying and acquiring JWKs.
 * <p>
 *     Instantiate, seed with JWKs definitions by URL and query for JWKs using JWK identifiers (generally, values from a
 *     JWKs header) to get JWKS, such that they can then be used to decrypt and verify JWT claims. 
 * </p>
 */
public class JWKState implements HasAge {
    /**
     * Immutable snapshot of a JWK set for one profile. The creation time drives age(), which lets
     * cache eviction decide when to refetch.
     */
    private final JWKSet jwkSet;
    private final JWTProfile jwtProfile;
    private final Instant created;


    /**
     * Constructor for class.
     * 
     * @param jwkSet The provided definitions.
     * @param jwtProfile The JWT profile, containing the URL used to fetch the JWKs definitions.
     */
    public JWKState(JWKSet jwkSet, JWTProfile jwtProfile) {
        IllegalArgumentChecker.ifNullOrEmptyThrowIAE(jwkSet, jwtProfile);
        this.jwtProfile = jwtProfile;
        this.jwkSet = jwkSet;
        this.created = Instant.now();
    }

    /**
     * Create an instance of this class, with no JWKs definitions.
     * 
     * @param jwtProfile The JWT profile, containing the URL used to fetch the JWKs definitions.
     * 
     * @return Instance of this class, with no JWKs.
     */
    static JWKState invalidJWK(JWTProfile jwtProfile) {
        IllegalArgumentChecker.ifNullOrEmptyThrowIAE(jwtProfile);
        return new JWKState(JWKSet.invalidJWK(), jwtProfile);
    }

    /**
     * Get the JWT profile used to retrieve JWKs definitions.
     * 
     * @return The JWT profile.
     */
    public JWTProfile getJWTProfile() {
        return jwtProfile;
    }
    
    /**
     * Query whether a given JWK exists.
     * 
     * @param jwkIdentifier The JWK identifier.
     * 
     * @return True, if the configured URL provided a JWK for the identifier; else, false.
     */
    public boolean hasJWK(JWKIdentifier jwkIdentifier) {
        IllegalArgumentChecker.ifNullOrEmptyThrowIAE(jwkIdentifier);
        return getJWK(jwkIdentifier).isPresent();
    }

    /**
     * Get the requested JWK (e.g., the JWK that can decrypt JWT claim(s)), or empty if not found.
     * 
     * @param jwkIdentifier The JWK identifier.
     * 
     * @return The requested JWK, or empty if not found.
     */
    public Optional<JWK> getJWK(JWKIdentifier jwkIdentifier) {
        // Identifiers that are null or empty are rejected with IllegalArgumentException rather
        // than returning empty.
        IllegalArgumentChecker.ifNullOrEmptyThrowIAE(jwkIdentifier);
        return jwkSet.get(jwkIdentifier);
    }

    /**
     * How long ago was this class instantiated?
     * 
     * @return How long ago this class was instantiated.
     */
    @Override
    public Duration age() {
        // Measured from the moment of construction, not from when the set was fetched, so any time
        // spent fetching before this object was built is not included.
        return Duration.between(this.created, Instant.now());
    }
}
