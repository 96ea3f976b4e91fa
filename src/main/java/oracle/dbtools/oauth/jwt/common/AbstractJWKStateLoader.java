/*
 * Builds a JWKState by first asking the supplied loader for a JWTProfile and then loading the key
 * set that profile describes through a JWKSetLoader. A missing profile or a missing key set raises
 * InvalidJWKStateException. A JWKSetReadException is logged instead and turned into a state that
 * still carries the profile, so a read failure still produces a result.
 */
package oracle.dbtools.oauth.jwt.common;

import java.util.Optional;
import java.util.concurrent.Callable;

import oracle.dbtools.oauth.jwt.profile.common.JWTProfile;
import oracle.dbtools.plugin.api.logging.Log;

public abstract class AbstractJWKStateLoader<T extends Callable<JWTProfile>> implements Callable<JWKState> {

    protected final T jwtProfileLoader;
    protected final Log log;

    protected AbstractJWKStateLoader(T jwtProfileLoader, Log log) {
        this.jwtProfileLoader = jwtProfileLoader;
        this.log = log;
    }


    @Override
    public JWKState call() throws Exception {
        Optional<JWTProfile> jwtProfile = getJWTProfile();
        if (jwtProfile.isEmpty()) {
            throw new InvalidJWKStateException("Unable to construct JWKState with no JWTProfile");
        }
        Optional<JWKSet> jwkSet;
        try {
            jwkSet = getJWKSet(jwtProfile.get());
        } catch (JWKSetReadException e) {
            log.info(e);
            return JWKState.invalidJWK(jwtProfile.get());
        }
        if (jwkSet.isEmpty()) {
            throw new InvalidJWKStateException("Unable to construct JWKState with no JWKSet");
        }
        return new JWKState(jwkSet.get(), jwtProfile.get());
    }

    /**
     * Load the JWKSet for the given JWTProfile.
     * @param jwtProfile
     * @return
     */
    private Optional<JWKSet> getJWKSet(JWTProfile jwtProfile) throws Exception {
        JWKSet jwkSet = new JWKSetLoader(jwtProfile, log).call();
        return Optional.ofNullable(jwkSet);
    }

    /**
     * Load the JWTProfile, empty if the loader produced none.
     * @return
     * @throws Exception 
     */
    private Optional<JWTProfile> getJWTProfile() throws Exception {
        JWTProfile jwtProfile = jwtProfileLoader.call();
        return Optional.ofNullable(jwtProfile);
    }
}
