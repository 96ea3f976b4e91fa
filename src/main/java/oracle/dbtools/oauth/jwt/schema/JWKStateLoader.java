package oracle.dbtools.oauth.jwt.schema;

import jakarta.inject.Inject;

import oracle.dbtools.oauth.jwt.common.AbstractJWKStateLoader;
import oracle.dbtools.oauth.jwt.profile.schema.JWTProfileLoader;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Loads the key state of the JWT profile of the schema a request is mapped to.
 */
@Provides
public class JWKStateLoader extends AbstractJWKStateLoader<JWTProfileLoader> {

    /**
     * All loading behaviour comes from the abstract loader. This class only binds it to the schema
     * profile loader so it can be injected under its own type.
     */
    @Inject
    public JWKStateLoader(final JWTProfileLoader jwtProfileLoader, final Log log) {
        super(jwtProfileLoader, log);
    }
}
