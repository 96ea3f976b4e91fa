package oracle.dbtools.web.client;

import java.io.IOException;
import java.net.URI;
import java.time.Clock;
import java.time.Duration;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.json.JSONStreamsProvider;

/**
 * Makes {@link WebClient}s, with the credentials a wallet holds for the client's host: Basic
 * credentials ({@code user:password}) when the wallet has them, else an OAuth2 token from the
 * token endpoint named by the wallet's {@code oauth:*:<host>} aliases, else none.
 */
public final class WebClients {
    private static final WebClients INSTANCE = new WebClients();
    /**
     * Passed to OAuthCredential.from together with the clock and the executor.
     */
    private static final Duration REFRESH_WINDOW = Duration.ofSeconds(30);

    private WebClients() {
    }

    /**
     * The shared instance
     * @return the instance
     */
    public static WebClients getInstance() {
        return INSTANCE;
    }

    /**
     * A client of a base URI, with no credentials
     * @param base the base URI
     * @return the client
     */
    public WebClient client(URI base) {
        return WebClient.builder(FallbackLog.log(), base).build();
    }

    /**
     * A client of a base URI, with the credentials a wallet holds for its host
     * @param base the base URI
     * @param wallet the wallet, or null
     * @return the client
     * @throws IOException if the wallet cannot be read
     */
    public WebClient client(URI base, Wallet wallet) throws IOException {
        WebClient.Builder builder = WebClient.builder(FallbackLog.log(), base);
        // With a null wallet no credentials are added, which gives the same result as client(URI).
        if (wallet != null) {
            TextSecret basic = wallet.getBasicCredentials(base);
            if (!SecretsUtil.isNullOrEmpty(basic)) {
                String pair = SecretsUtil.decryptSecret(basic);
                // Only the first colon splits the pair, so a password may itself contain colons.
                // For example, "u:p:q" gives user "u" and password "p:q". Text with no colon is
                // all user name, with an empty password.
                int colon = pair.indexOf(':');
                String user = colon < 0 ? pair : pair.substring(0, colon);
                String password = colon < 0 ? "" : pair.substring(colon + 1);
                builder.credentials(new HttpBasicClientCredential(user, SecretsUtil.toTextSecret(password.toCharArray(), true)));
            } else if (wallet.hasOAuthCredentials(base)) {
                // One UTC clock is shared by the credential and the token request, so both measure
                // time against the same source.
                Clock clock = Clock.systemUTC();
                // Only the host of base selects the wallet's OAuth aliases. The port and path play
                // no part.
                builder.credentials(OAuthCredential.from(clock, ExecutorProvider.getInstance(), REFRESH_WINDOW,
                        OAuthTokenRequest.tokenRequest(clock, new JSONStreamsProvider(), base.getHost(), wallet)));
            }
        }
        return builder.build();
    }
}
