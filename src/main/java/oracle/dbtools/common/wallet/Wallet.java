package oracle.dbtools.common.wallet;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * Secret settings, each under an alias. The credentials for a host are kept under aliases made of
 * a prefix and the host name:
 * <ul>
 * <li>OAuth: {@code oauth:token_endpoint:}, {@code oauth:client_id:}, {@code oauth:client_secret:},
 * {@code oauth:request_format:}, {@code oauth:client_credentials_mode:}, {@code oauth:grant_type:},
 * {@code oauth:username:}, {@code oauth:password:}, {@code oauth:scope:} followed by the host;</li>
 * <li>HTTP basic authentication: {@code basic:credentials:} followed by the host, holding
 * {@code user:password}.</li>
 * </ul>
 */
public final class Wallet {

    /**
     * An alias is a prefix, a field name, a ':' and then the host, as in "oauth:client_id:"
     * followed by the host.
     */
    private static final String OAUTH = "oauth:";
    private static final String BASIC_CREDENTIALS = "basic:credentials:";

    private final Map<String, TextSecret> entries;

    private Wallet(final Map<String, TextSecret> entries) {
        this.entries = entries;
    }

    /**
     * @return a builder of a wallet
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * @param alias an alias
     * @return true when the wallet holds an entry under the alias
     */
    public boolean contains(final String alias) {
        // This tests for the alias only and never reads or decrypts the entry.
        return entries.containsKey(alias);
    }

    /**
     * @param alias an alias
     * @return the text of the entry
     * @throws WalletException when there is no such entry
     */
    public String get(final String alias) throws WalletException {
        // The result is plain text; use getSecret where the value should stay wrapped.
        return SecretsUtil.decryptSecret(getSecret(alias));
    }

    /**
     * @param alias an alias
     * @return the entry, kept secret
     * @throws WalletException when there is no such entry
     */
    public TextSecret getSecret(final String alias) throws WalletException {
        final TextSecret secret = entries.get(alias);
        if (secret == null) {
            throw new WalletException("The wallet has no entry: " + alias);
        }
        return secret;
    }

    /**
     * @param uri a URI
     * @return the HTTP basic credentials ({@code user:password}) for the URI's host, or null when
     *         the wallet holds none
     * @throws WalletException when the entry cannot be read
     */
    public TextSecret getBasicCredentials(final URI uri) throws WalletException {
        final String alias = BASIC_CREDENTIALS + host(uri);
        // The entry is checked first, so a missing entry gives null instead of the WalletException
        // getSecret throws.
        return contains(alias) ? getSecret(alias) : null;
    }

    /**
     * @param uri a URI
     * @return true when the wallet holds an OAuth token endpoint for the URI's host
     */
    public boolean hasOAuthCredentials(final URI uri) {
        // Only the token endpoint entry is tested; the other OAuth entries may still be absent.
        return contains(OAUTH + "token_endpoint:" + host(uri));
    }

    private static String host(final URI uri) {
        // getHost keeps the case it was given, and the map keys compare exactly, so the host must
        // match the stored alias character for character.
        return uri == null ? null : uri.getHost();
    }

    /**
     * Builds a {@link Wallet}.
     */
    public static final class Builder {
        /**
         * Insertion order is kept, and a later entry under the same alias replaces the earlier
         * one.
         */
        private final Map<String, TextSecret> entries = new LinkedHashMap<>();

        private Builder() {
        }

        /**
         * Add the OAuth client credentials grant for a host.
         *
         * @param host                  the host
         * @param clientId              the client identifier
         * @param clientSecret          the client secret
         * @param requestFormat         how the token request is sent: {@code form_data} or
         *                              {@code json}
         * @param tokenEndpoint         the token endpoint
         * @param clientCredentialsMode how the client authenticates: {@code BASIC} (an
         *                              Authorization header) or {@code REQUEST_BODY}
         * @return this builder
         */
        public Builder clientCredentials(final String host, final String clientId, final TextSecret clientSecret,
                final String requestFormat, final URI tokenEndpoint, final String clientCredentialsMode) {
            // put skips null values, so an omitted optional field adds no entry and leaves any
            // earlier entry under that alias in place.
            put(OAUTH + "grant_type:" + host, "client_credentials");
            put(OAUTH + "client_id:" + host, clientId);
            // The secret is already a TextSecret, so it is stored as given, without conversion.
            entries.put(OAUTH + "client_secret:" + host, clientSecret);
            put(OAUTH + "request_format:" + host, requestFormat);
            // tokenEndpoint must not be null. This entry is the one hasOAuthCredentials looks for.
            put(OAUTH + "token_endpoint:" + host, tokenEndpoint.toString());
            put(OAUTH + "client_credentials_mode:" + host, clientCredentialsMode);
            return this;
        }

        /**
         * @param alias an alias
         * @param value the entry's text; the builder keeps its own copy
         * @return this builder
         */
        public Builder set(final String alias, final char[] value) {
            // The array is copied first, so the caller may clear its own array after this call.
            entries.put(alias, SecretsUtil.toTextSecret(Arrays.copyOf(value, value.length), true));
            return this;
        }

        private void put(final String alias, final String value) {
            if (value != null) {
                entries.put(alias, SecretsUtil.toTextSecret(value.toCharArray(), true));
            }
        }

        /**
         * @return the wallet
         */
        public Wallet build() {
            // The entries are copied, so later builder calls do not change a wallet already built,
            // and the wallet's map cannot be modified.
            return new Wallet(Collections.unmodifiableMap(new LinkedHashMap<>(entries)));
        }
    }
}
