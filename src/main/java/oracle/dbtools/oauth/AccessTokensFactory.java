package oracle.dbtools.oauth;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Issues random tokens for a client. A lifetime the client sets (token, refresh or code duration,
 * in seconds, when positive) wins over the settings: security.oauth.tokenLifetime for access
 * tokens, security.oauth.refreshLifetime for refresh tokens (a day when unset), and ten minutes
 * for authorization codes.
 */
@Provides
public class AccessTokensFactory {
    private final SecureEntropy entropy;
    private final TimeDuration tokenLifetime;
    private final TimeDuration refreshLifetime;

    @Inject
    public AccessTokensFactory(final SecureEntropy entropy,
            @Optional @Named(OAuthSettings.TOKEN_LIFETIME) final TimeDuration tokenLifetime,
            @Optional @Named(OAuthSettings.REFRESH_TOKEN_LIFETIME) final TimeDuration refreshLifetime) {
        this.entropy = entropy;
        // An unset setting falls back to a default, so seconds never sees a null setting.
        this.tokenLifetime = tokenLifetime == null ? OAuthSettings.DEFAULT_TOKEN_LIFETIME : tokenLifetime;
        this.refreshLifetime = refreshLifetime == null ? DEFAULT_REFRESH_LIFETIME : refreshLifetime;
    }

    /**
     * @param client the client.
     * @return an access token alone, as the implicit, client credentials and password grants and
     * public clients get.
     */
    public AccessTokens accessTokenOnly(final OAuthClient client) {
        return new AccessTokens(token(), seconds(client.tokenDuration, tokenLifetime), null, 0, null, 0, true);
    }

    /**
     * @param client the client.
     * @return an authorization code.
     */
    public AccessTokens authorizationCode(final OAuthClient client) {
        return new AccessTokens(null, 0, null, 0, token(), seconds(client.codeDuration, CODE_LIFETIME), false);
    }

    /**
     * @param client the client.
     * @return an access token and a refresh token.
     */
    public AccessTokens accessAndRefreshTokens(final OAuthClient client) {
        // Each token() call draws a fresh identifier, so the access and refresh tokens differ.
        return new AccessTokens(token(), seconds(client.tokenDuration, tokenLifetime), token(),
                seconds(client.refreshDuration, refreshLifetime), null, 0, false);
    }

    private String token() {
        return entropy.randomIdentifier();
    }

    /**
     * A positive client value is truncated to whole seconds, e.g. 90.7 gives 90. Null, zero or a
     * negative value takes the setting, e.g. 600 for an authorization code.
     */
    private static long seconds(final BigDecimal clientDuration, final TimeDuration setting) {
        if (clientDuration != null && clientDuration.signum() > 0) {
            return clientDuration.longValue();
        }
        return setting.convertTo(TimeUnit.SECONDS);
    }

    /**
     * These are static, so they are set at class load, before the constructor reads
     * DEFAULT_REFRESH_LIFETIME.
     */
    private static final TimeDuration DEFAULT_REFRESH_LIFETIME = new TimeDuration(1L, TimeUnit.DAYS);
    private static final TimeDuration CODE_LIFETIME = new TimeDuration(10L, TimeUnit.MINUTES);
}
