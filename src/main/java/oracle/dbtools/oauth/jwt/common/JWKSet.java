package oracle.dbtools.oauth.jwt.common;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.validation.IllegalArgumentChecker;

public class JWKSet {

    /**
     * JWKs keyed by their {@link JWKIdentifier}. A JWK whose identifier has an
     * x5t is also keyed by its kid alone.
     *
     */
    private final Map<JWKIdentifier, JWK> jwks;

    /**
     * Used only for the shared invalid-JWK set, which has no keys.
     */
    private JWKSet() {
        jwks = Collections.emptyMap();
    }

    /**
     * Construct a new {@link JWKSet} containing the given {@link JWK}.
     *
     * @param jwk Argument with data to copy from.
     */
    public JWKSet(JWK jwk) {
        //dont allow null parameters
        IllegalArgumentChecker.ifNullOrEmptyThrowIAE(jwk);

        ImmutableMap.Builder<JWKIdentifier,JWK> builder = Immutables.maps().builder();
        builder.add(jwk.getJWKIdentifier(), jwk);
        // The kid-only alias lets a lookup by kid alone find a key whose identifier also carries
        // an x5t.
        if(jwk.getJWKIdentifier().hasX5T()) {
            builder.add(new JWKIdentifier(null, jwk.getKid()), jwk);
        }
        this.jwks = builder.build();
    }

    /**
     * Construct a new {@link JWKSet} containing the given {@link JWK}s.
     *
     * @param jwks Argument with data to copy from.
     */
    public JWKSet(List<JWK> jwks) {
        //dont allow null parameters
        IllegalArgumentChecker.ifNullOrEmptyThrowIAE(jwks);

        ImmutableMap.Builder<JWKIdentifier,JWK> builder = Immutables.maps().builder();
        // Two keys with the same identifier, or a kid alias equal to another key's identifier,
        // depend on how ImmutableMap.Builder treats duplicates.
        for(JWK jwk : jwks) {
            builder.add(jwk.getJWKIdentifier(), jwk);
            if (jwk.getJWKIdentifier().hasX5T()) {
                builder.add(new JWKIdentifier(null, jwk.getKid()), jwk);
            }
        }
        this.jwks = builder.build();
    }

    /**
     * Check if the {@link JWKSet} contains a mapping for the specified key.
     *
     * @param jwkIdentifier Argument to verify membership, must not be
     * <code>null</code>.
     * @return true if this map contains a mapping for the specified key.
     */
    public boolean contains(JWKIdentifier jwkIdentifier) {
        IllegalArgumentChecker.ifNullOrEmptyThrowIAE(jwkIdentifier);
        return jwks.containsKey(jwkIdentifier);
    }

    /**
     * Get the {@link JWK} for the specified {@link JWKIdentifier}.
     *
     * @param jwkIdentifier Argument to look up, must not be
     * <code>null</code>.
     * @return the JWK mapped to the specified key, or empty if there is none.
     */
    public Optional<JWK> get(JWKIdentifier jwkIdentifier) {
        IllegalArgumentChecker.ifNullOrEmptyThrowIAE(jwkIdentifier);
        JWK jwk = jwks.get(jwkIdentifier);
        if(jwk == null) {
            return Optional.empty();
        }
        return Optional.of(jwk);
    }

    //
    //Utility methods
    //
    static JWKSet invalidJWK() {
        // Always the same empty instance, so all callers share one object.
        return INVALID_JWK;
    }

    public JWK[] getKeys() {
        // With aliases, a key carrying an x5t appears twice in the array.
        return jwks.values().toArray(new JWK[0]);
    }

    @Override
    public String toString() {
        JsonArrayBuilder arrayBuilder = JSON_BUILDER.createArrayBuilder();
        
        // Aliased keys are serialised once per map entry, so they can repeat in the "keys" array.
        for (JWK jwk : jwks.values()) {
            arrayBuilder.add(jwk.toJsonObject());
        }
        
        return JSON_BUILDER.createObjectBuilder()
                .add(KEYS, arrayBuilder.build())
                .build()
                .toString();
    }
    
    private static final JWKSet INVALID_JWK = new JWKSet();
    private static final JsonBuilderFactory JSON_BUILDER = Json.createBuilderFactory(Collections.emptyMap());

    public static final String KEYS = "keys";

}
