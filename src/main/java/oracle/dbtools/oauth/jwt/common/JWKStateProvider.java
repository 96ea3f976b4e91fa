package oracle.dbtools.oauth.jwt.common;

import java.util.Optional;

/**
 * Gives the key state that holds a key, loading or reloading the keys of the profile in force.
 */
public interface JWKStateProvider {

    /**
     * @param jwkIdentifier the key a token names. Required.
     * @return the key state holding that key, empty when none does.
     */
    Optional<JWKState> get(JWKIdentifier jwkIdentifier);

    /**
     * Reloads the key state of the profile in force.
     */
    void refreshJWKState();
}
