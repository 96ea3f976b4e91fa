package oracle.dbtools.oauth.jwt.pool;

import jakarta.inject.Inject;

import oracle.dbtools.oauth.jwt.common.AbstractJWKStateLoader;
import oracle.dbtools.oauth.jwt.profile.pool.PoolJWTProfileLoader;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Loads the key state of the JWT profile of the pool a request is mapped to.
 */
@Provides
public class PoolJWKStateLoader extends AbstractJWKStateLoader<PoolJWTProfileLoader> {

    /**
     * All loading behaviour comes from the abstract loader. This class only binds it to the pool
     * profile loader so it can be injected under its own type.
     */
    @Inject
    public PoolJWKStateLoader(final PoolJWTProfileLoader jwtProfileLoader, final Log log) {
        super(jwtProfileLoader, log);
    }
}
