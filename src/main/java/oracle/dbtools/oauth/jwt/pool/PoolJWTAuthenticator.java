package oracle.dbtools.oauth.jwt.pool;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.List;

import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.ScopeBasedPrincipals;
import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.oauth.jwt.common.AbstractJWTAuthenticator;
import oracle.dbtools.oauth.jwt.schema.JWTParser;
import oracle.dbtools.oauth.jwt.profile.pool.PoolJWTParser;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeDependencyNotAvailableException;

/**
 * Authenticates bearer tokens against the JWT profile of the pool a request is mapped to. The
 * parser exists only while the pool profile mode is in force (its constructor refuses
 * otherwise) and where the pool sets the profile's issuer, audience and key URL; else no parser
 * runs and tokens are left to other authenticators.
 */
@Provides
public class PoolJWTAuthenticator extends AbstractJWTAuthenticator {

    @Inject
    public PoolJWTAuthenticator(final Challenges challenges, final ScopeBasedPrincipals scopeBasedPrincipals, final Log log,
            final Provider<PoolJWTParser> parser, final RoleBasedPrincipals roleBasedPrincipals) throws Exception {
        // The supplier asks the provider for the parser each time it runs, not once when this
        // authenticator is built.
        super(challenges, scopeBasedPrincipals, log, () -> {
            try {
                return List.<JWTParser>of(parser.get()).iterator();
            } catch (IllegalArgumentException | TypeDependencyNotAvailableException e) {
                // Either exception from the provider means no pool profile applies. An empty
                // iterator lets the token fall through to other authenticators instead of failing
                // the request.
                return Collections.emptyIterator();
            }
        }, roleBasedPrincipals);
    }
}
