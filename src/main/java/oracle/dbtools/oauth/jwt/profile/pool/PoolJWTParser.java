/*
 * A JWTBaseParser for the pool-level JWT profile, built by injection from the pool's JWK state
 * provider, a clock, a log and the optional configured scopes and roles, which
 * JWTParserUtils.toList turns into lists. Construction fails with IllegalArgumentException unless
 * the profile feature is enabled with mode POOL.
 */
package oracle.dbtools.oauth.jwt.profile.pool;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.time.Clock;

import oracle.dbtools.auth.settings.JWTProfileMode;
import oracle.dbtools.oauth.jwt.common.JWTBaseParser;
import oracle.dbtools.oauth.jwt.profile.common.util.JWTParserUtils;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides(PoolJWTParser.class)
public class PoolJWTParser extends JWTBaseParser {

    @Inject
    public PoolJWTParser(final PoolJWTProfileJWKStateProvider jwkStateProvider, Clock clock, final Log log,
            @Named("security.jwt.profile.enabled") Boolean jwtProfileEnabled,
            @Named("security.jwt.profile.mode") JWTProfileMode jwtProfileMode,
            @Optional @Named("security.jwt.profile.allowed.scopes") final String allowedScopes,
            @Optional @Named("security.jwt.profile.allowed.roles") final String allowedRoles) {
        super(jwkStateProvider, clock, log, JWTParserUtils.toList(allowedScopes), JWTParserUtils.toList(allowedRoles));

        // This check must follow super, which Java requires to come first, so the base parser is
        // built even when construction then fails.
        if (!jwtProfileEnabled || !jwtProfileMode.equals(JWTProfileMode.POOL)) {
            throw new IllegalArgumentException("Pool Level JWT Profile feature is not enabled");
        }
    }

}
