/*
 * Provides the JWT parser for schema-level profiles. It passes the JWK state provider, clock, log
 * and the allowed scopes and roles settings, converted to lists, to JWTBaseParser. Construction
 * fails unless the profile feature is enabled and its mode is SCHEMA.
 */
package oracle.dbtools.oauth.jwt.profile.schema;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.time.Clock;

import oracle.dbtools.auth.settings.JWTProfileMode;
import oracle.dbtools.oauth.jwt.common.JWTBaseParser;
import oracle.dbtools.oauth.jwt.profile.common.util.JWTParserUtils;
import oracle.dbtools.oauth.jwt.schema.JWTParser;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class JWTProfileParser extends JWTBaseParser implements JWTParser {

    @Inject
    public JWTProfileParser(JWTProfileJWKStateProvider jwkStateProvider, Clock clock, Log log,
                            @Named("security.jwt.profile.enabled") Boolean jwtProfileEnabled,
                            @Named("security.jwt.profile.mode") JWTProfileMode jwtProfileMode,
                            @Optional @Named("security.jwt.profile.allowed.scopes") String allowedScopes,
                            @Optional @Named("security.jwt.profile.allowed.roles") String allowedRoles) {
        super(jwkStateProvider, clock, log, JWTParserUtils.toList(allowedScopes),
                JWTParserUtils.toList(allowedRoles));
        // The superclass call must come first in Java, so the base parser is set up before this
        // check. Both conditions must hold: enabled with a mode other than SCHEMA still throws.
        if (!jwtProfileEnabled || !jwtProfileMode.equals(JWTProfileMode.SCHEMA)) {
            throw new IllegalArgumentException("Schema Level JWT Profile feature is not enabled");
        }
    }
}
