/*
 * Fetches configuration from a remote HTTP endpoint and serves it through SecureConfiguration,
 * handing every lookup to the fetched configuration. The constructor first checks that the wallet
 * holds credentials for the endpoint's host. It then fetches the endpoint document and reads it
 * into a configuration merged with the overrides. It keeps the search link, the validation link,
 * the web client and the two timeouts read from the fetched configuration. mapHost and
 * reverseProxy build requests through that client with those timeouts, while validate and
 * getRemoteValidationIndentifier fill the validation link's template with per-request values.
 */
package oracle.dbtools.conf.remote;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.common.util.Template;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.wallet.WalletException;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.HasOverrides;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.web.client.WebClient;
import oracle.dbtools.web.client.WebClients;
import oracle.dbtools.web.client.WebRequest;
import oracle.dbtools.web.client.WebResponse;

public class RemoteConfiguration implements SecureConfiguration, HasOverrides {

    public RemoteConfiguration(Log log, WebClients webClients, URI configurationUri, Wallet wallet, SecureConfiguration overrides) throws IOException {
        // Resolving "/" keeps the scheme and authority and replaces the path with the root, so the
        // wallet checks and the web client are keyed on the host rather than the full
        // configuration path.
        URI base = configurationUri.resolve("/");
        if (wallet != null) {
            // With non-empty overrides, the wallet is checked only if they name config.wallet, and
            // that path is passed on for error messages. With null or empty overrides it is always
            // checked, with a null path.
            if(overrides != null && !overrides.toMap().isEmpty()) {
                String walletProp = overrides.get("config.wallet");
                if(walletProp != null) {
                    validateWallet(wallet, base, walletProp);
                }
            } else {
                validateWallet(wallet, base, null);
            }
        }
        Hyperlink searchLink = null;
        Hyperlink validateLink = null;
        SecureConfiguration conf = null;
        WebClient client = null;
        // With null webClients no request is made, and conf, client, searchLink and validateLink
        // all stay null.
        if (null != webClients) {
            client = webClients.client(base, wallet);
            WebRequest request =
                    client
                            .request(configurationUri)
                            .ecid(SecureEntropy.getInstance().randomIdentifier())
                            .build();
            try {
                WebResponse response = request.call();
                // Any status other than 200 aborts construction: 401 and 403 become an
                // authentication exception, and every other status becomes a general remote
                // configuration exception.
                if (HttpURLConnection.HTTP_OK != response.status()) {
                    switch (response.status()) {
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                        case HttpURLConnection.HTTP_FORBIDDEN:
                            throw new RemoteConfigurationAuthenticationException(response);
                        default:
                            throw new RemoteConfigurationException(response);
                    }
                }
                // try-with-resources closes the response body once the endpoint has been read,
                // even if reading throws.
                try (InputStream content = response.body()) {
                    RemoteConfigurationReader reader = new RemoteConfigurationReader();
                    RemoteConfigurationEndpoint endpoint =
                            reader.readCentralEndpoint(content);
                    // The fetched configuration is built with a copy of the overrides, so override
                    // values take part in every lookup.
                    conf = endpoint.conf(ConfigurationMap.builder().add(overrides).build());
                    searchLink = endpoint.searchLink();
                    // Checking the validation link can throw IOException and abort construction
                    // when its template puts a parameter in the scheme or authority.
                    validateLink = validateLink(log, endpoint.validateLink());
                }
            } catch (SocketTimeoutException timeoutException) {
                throw new RemoteConfigurationException(request, timeoutException);
            }
        }
        // The overrides are copied through the builder, so overrides() returns a separate map that
        // can be used to rebuild an equivalent instance.
        this.overrides = ConfigurationMap.builder().add(overrides).build();
        this.conf = conf;
        this.searchLink = searchLink;
        this.client = client;
        this.validateLink = validateLink;
        // The timeouts are read after this.conf is assigned because timeout() reads the field.
        // Moving these lines earlier would leave both timeouts null.
        connectionTimeout = timeout(CONFIG_URL_CONNECTION_TIMEOUT);
        readTimeout = timeout(CONFIG_URL_READ_TIMEOUT);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashCode depend only on the fetched configuration; the links, client and
        // overrides are ignored.
        return obj instanceof RemoteConfiguration && conf.equals(((RemoteConfiguration) obj).conf);
    }

    @Override
    public String get(String name) {
        return conf.get(name);
    }

    @Override
    public String get(String name, String defaultValue) {
        return conf.get(name, defaultValue);
    }

    @Override
    @Deprecated
    public String getPassword(String name) {
        return conf.getPassword(name);
    }

    @Override
    public TextSecret getSecret(String name) {
        return conf.getSecret(name);
    }

    @Override
    public TextOrTextSecret getTextOrTextSecret(String name) {
        return conf.getTextOrTextSecret(name);
    }

    @Override
    public Map<String, TextOrTextSecret> toMap() {
        return conf.toMap();
    }

    /**
     * Returns null when the endpoint supplied no validation link. Otherwise it pairs the link's
     * parameter values for this request with the request's ECID.
     */
    public RemoteValidationIdentifierImpl getRemoteValidationIndentifier(HttpServletRequest request) {
        if (validateLink == null) {
            return null;
        }

        return new RemoteValidationIdentifierImpl(getValidationParameters(validateLink, request), getECID(request));
    }

    private ECID getECID(HttpServletRequest request) {
        // The ECID is read from a request attribute, so the result is null if nothing set that
        // attribute.
        String ECID_ATTRIBUTE_NAME = "oracle.dbtools.http.ecid";
        return (ECID) request.getAttribute(ECID_ATTRIBUTE_NAME);
    }

    @Override
    public int hashCode() {
        return conf.hashCode();
    }

    public WebRequest mapHost(String host) throws IOException {
        // Returns null without a host or a search link. Otherwise the host is substituted for the
        // "host" template variable and the configured timeouts are applied.
        if (host == null || searchLink == null) {
            return null;
        }
        Hyperlink concrete = this.searchLink.encode("host", host);
        WebRequest.Builder request = client.request(concrete);
        if (connectionTimeout != null) {
            request.connectionTimeout(connectionTimeout);
        }
        if (readTimeout != null) {
            request.readTimeout(readTimeout);
        }
        return request.build();
    }

    public URI getRemoteConfigurationBase() {
        if (client == null)
            return null;
        else
            return this.client.base();
    }

    /**
     * Unlike mapHost, this performs no null checks and assumes a client exists.
     */
    public WebRequest reverseProxy(Hyperlink link) throws IOException {
        WebRequest.Builder request = client.request(link);
        if (connectionTimeout != null) {
            request.connectionTimeout(connectionTimeout);
        }
        if (readTimeout != null) {
            request.readTimeout(readTimeout);
        }
        return request.build();
    }

    @Override
    public Iterable<String> propertyNames() {
        return this.conf.propertyNames();
    }

    /**
     * Each parameter value is percent-encoded before it is substituted into the template. Unlike
     * mapHost, no timeouts are applied. Returns null when there is no validation link.
     */
    public WebRequest validate(Map<String, String> parameters) throws IOException {
        if (validateLink != null) {
            Hyperlink concrete = validateLink.encode(encodeValidationParameters(parameters));
            WebRequest.Builder request = client.request(concrete);
            return request.build();
        }
        return null;
    }

    /**
     * returns a link to perform validation
     */
    public Hyperlink validateLink() {
        return validateLink;
    }

    /**
     * returns a link to get the remote configuration end point
     */
    Hyperlink searchLink() {
        return searchLink;
    }

    /**
     *
     * @return any overrides. Assists with reconstituting a copy of this RemoteConfiguration object
     */
    @Override
    public SecureConfiguration overrides() {
        return this.overrides;
    }

    /**
     * A deprecation warning is logged whenever a link is present. A link with a parameter in its
     * scheme or authority is logged again and rejected with IOException.
     */
    private Hyperlink validateLink(Log log, Hyperlink validateLink) throws IOException {
        if (validateLink != null) {
            warning(log, REMOTE_VALIDATION_DEPRECATED_MSG);
            if (containsSchemeOrAuthorityParameter(validateLink)) {
                warning(log, REMOTE_VALIDATION_AUTHORITY_MSG);
                throw new IOException(REMOTE_VALIDATION_AUTHORITY_MSG);
            }
        }
        return validateLink;
    }

    /**
     * Only a templated link yields parameters; a plain link gives an empty map. The "host"
     * parameter comes from the request's server name, and every other parameter comes from the
     * request header of the same name, with a missing header mapped to "".
     */
    private Map<String, String> getValidationParameters(Hyperlink validateLink, HttpServletRequest request) {
        List<String> parameterNames = Collections.emptyList();

        if (validateLink.templated()) {
            Template template = new Template(validateLink.href());
            parameterNames = template.parameters();
        }

        Map<String, String> validationParameters = new HashMap<>();

        for (Iterator<String> iterator = parameterNames.iterator(); iterator.hasNext(); ) {
            String parameterName = iterator.next();
            String parameterHeaderValue = null;
            if (parameterName.equals("host")) {
                parameterHeaderValue = request.getServerName();
                validationParameters.put(parameterName, parameterHeaderValue);
            } else {
                parameterHeaderValue = request.getHeader(parameterName);
                validationParameters.put(parameterName, parameterHeaderValue == null ? "" : parameterHeaderValue);
            }
        }
        return validationParameters;
    }

    /**
     * Only the values are encoded; keys pass through unchanged, and a null value stays null.
     */
    private Map<String, String> encodeValidationParameters(Map<String, String> parameters) {
        Map<String, String> encoded = new HashMap<>();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            encoded.put(parameter.getKey(), encodeValidationParameter(parameter.getValue()));
        }
        return encoded;
    }

    /**
     * Walks the string by code point so that surrogate pairs are encoded as one character.
     * Unreserved ASCII is copied as is, and anything else becomes one %XX per UTF-8 byte. For
     * example "a b" gives "a%20b" and "é" gives "%C3%A9".
     */
    private String encodeValidationParameter(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder encoded = new StringBuilder(value.length());
        for (int offset = 0; offset < value.length();) {
            int codePoint = value.codePointAt(offset);
            if (isUnreserved(codePoint)) {
                encoded.appendCodePoint(codePoint);
            } else {
                String text = new String(Character.toChars(codePoint));
                for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
                    appendPercentEncoded(encoded, b);
                }
            }
            offset += Character.charCount(codePoint);
        }
        return encoded.toString();
    }

    /**
     * A link that is not templated cannot contain parameters, so it is never rejected here.
     */
    private boolean containsSchemeOrAuthorityParameter(Hyperlink validateLink) {
        if (!validateLink.templated()) {
            return false;
        }

        String href = validateLink.href();
        Template template = new Template(href);

        for (String parameter : template.parameters()) {
            if (isSchemeOrAuthorityParameter(href, "{" + parameter + "}")) {
                return true;
            }
        }
        return false;
    }

    private boolean isSchemeOrAuthorityParameter(String href, String token) {
        int schemeEnd = schemeEnd(href);
        int authorityStart = authorityStart(href);
        int authorityEnd = authorityStart == -1 ? -1 : firstAuthorityDelimiter(href, authorityStart);

        for (int parameterIndex = href.indexOf(token); parameterIndex != -1; parameterIndex = href.indexOf(token, parameterIndex + token.length())) {
            if (schemeEnd != -1 && parameterIndex < schemeEnd) {
                return true;
            }
            if (authorityStart != -1 && parameterIndex >= authorityStart && parameterIndex < authorityEnd) {
                return true;
            }
        }
        return false;
    }

    /**
     * A colon counts as the end of the scheme only if it comes before any '/', '?' or '#'. In
     * "/a:b" the '/' at 0 precedes the colon at 2, so the result is -1.
     */
    private int schemeEnd(String href) {
        int schemeEnd = href.indexOf(':');
        if (schemeEnd == -1) {
            return -1;
        }

        int firstDelimiter = firstUriDelimiter(href);
        return firstDelimiter == -1 || schemeEnd < firstDelimiter ? schemeEnd : -1;
    }

    /**
     * The authority starts just after the first "://", or after a leading "//" for scheme-relative
     * links. Otherwise the result is -1.
     */
    private int authorityStart(String href) {
        int schemeAuthority = href.indexOf("://");
        if (schemeAuthority != -1) {
            return schemeAuthority + 3;
        }
        if (href.startsWith("//")) {
            return 2;
        }
        return -1;
    }

    private int firstUriDelimiter(String href) {
        for (int index = 0; index < href.length(); index++) {
            char ch = href.charAt(index);
            if (ch == '/' || ch == '?' || ch == '#') {
                return index;
            }
        }
        return -1;
    }

    /**
     * If there is no delimiter the authority runs to the end of the string, so a token anywhere
     * after the start still counts.
     */
    private int firstAuthorityDelimiter(String href, int start) {
        for (int index = start; index < href.length(); index++) {
            char ch = href.charAt(index);
            if (ch == '/' || ch == '?' || ch == '#') {
                return index;
            }
        }
        return href.length();
    }

    /**
     * These are the RFC 3986 unreserved characters, which need no percent-encoding.
     */
    private boolean isUnreserved(int codePoint) {
        return (codePoint >= 'a' && codePoint <= 'z')
                || (codePoint >= 'A' && codePoint <= 'Z')
                || (codePoint >= '0' && codePoint <= '9')
                || codePoint == '-'
                || codePoint == '.'
                || codePoint == '_'
                || codePoint == '~';
    }

    private void appendPercentEncoded(StringBuilder encoded, byte value) {
        // Masking turns the signed byte into 0–255 before it is split into two hex digits. For
        // example the byte -61 becomes 195, which is written as "%C3".
        int octet = value & 0xFF;
        encoded.append('%');
        encoded.append(HEX[(octet >> 4) & 0x0F]);
        encoded.append(HEX[octet & 0x0F]);
    }

    private void warning(Log log, String message) {
        if (log != null) {
            log.warning(message);
        }
    }

    /**
     * Returns null when there is no fetched configuration or the property is absent; otherwise the
     * property text is parsed as a TimeDuration.
     */
    private TimeDuration timeout(String name) {
        return this.conf != null && this.conf.get(name) != null ? TimeDuration.parse(conf.get(name)) : null;
    }
    /**
     * client and both links are null when no WebClients was supplied or the endpoint omitted the
     * link. conf is null only in the first case.
     */
    private final WebClient client;
    private final SecureConfiguration conf;
    private final TimeDuration connectionTimeout;
    private final TimeDuration readTimeout;
    private final Hyperlink searchLink;
    private final Hyperlink validateLink;
    private final SecureConfiguration overrides;

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Basic credentials for the host end the check. Otherwise an OAuth token endpoint is required,
     * and then either an explicit grant type or the implicit choice decides which further keys
     * must exist. Every key is a prefix followed by the host name.
     */
    private void validateWallet(Wallet wallet, URI configHost, String configWalletPath) throws WalletException, ConfigurationWalletException {
        if (wallet == null && configHost == null) {
            return;
        }
        if (!SecretsUtil.isNullOrEmpty(wallet.getBasicCredentials(configHost)))
            return;
        if (!wallet.hasOAuthCredentials(configHost)) {
            throw new ConfigurationWalletException(configWalletPath, OATH_TOKEN_ENDPOINT + configHost.getHost());
        }
        String grant_type_key = OAUTH_GRANT_TYPE + configHost.getHost();
        if (wallet.contains(grant_type_key))
            validateWalletExplicitGrantType(wallet, configHost, configWalletPath, grant_type_key);
        else
            validateWalletImplicitGrantType(wallet, configHost, configWalletPath);
    }

    private void validateWalletClientCredentials(Wallet wallet, URI configHost, String configWalletPath) throws ConfigurationWalletException {
        String client_id_key = OAUTH_CLIENT_ID + configHost.getHost();
        if (!wallet.contains(client_id_key))
            throw new ConfigurationWalletException(configWalletPath, client_id_key);
        String client_secret_key = OAUTH_CLIENT_SECRET + configHost.getHost();
        if (!wallet.contains(client_secret_key))
            throw new ConfigurationWalletException(configWalletPath, client_secret_key);
    }

    /**
     * An explicit grant type must be client_credentials or password. Any other value throws with
     * both the key and the value.
     */
    private void validateWalletExplicitGrantType(Wallet wallet, URI configHost, String configWalletPath, String grant_type_key) throws WalletException, ConfigurationWalletException {
        String grant_type = String.valueOf(wallet.get(grant_type_key));
        if (grant_type.equals(OAUTH_GRANT_TYPE_CLIENT_CREDENTIALS)) {
            validateWalletClientCredentials(wallet, configHost, configWalletPath);
            return;
        }
        if (grant_type.equals(OAUTH_GRANT_TYPE_PASSWORD)) {
            validateWalletPassword(wallet, configHost, configWalletPath);
            return;
        }
        throw new ConfigurationWalletException(configWalletPath, grant_type_key, grant_type);
    }

    /**
     * Without an explicit grant type, the presence of a username key selects the password flow;
     * otherwise the client credentials flow is required.
     */
    private void validateWalletImplicitGrantType(Wallet wallet, URI configHost, String configWalletPath) throws ConfigurationWalletException {
        String username_key = OAUTH_USERNAME + configHost.getHost();
        if (!wallet.contains(username_key)) {
            validateWalletClientCredentials(wallet, configHost, configWalletPath);
            return;
        }
        validateWalletPassword(wallet, configHost, configWalletPath);
    }

    /**
     * The password flow needs both the username and the password key for the host. The first one
     * missing is reported.
     */
    private void validateWalletPassword(Wallet wallet, URI configHost, String configWalletPath) throws ConfigurationWalletException {
        String username_key = OAUTH_USERNAME + configHost.getHost();
        if (!wallet.contains(username_key))
            throw new ConfigurationWalletException(configWalletPath, username_key);
        String password_key = OAUTH_PASSWORD + configHost.getHost();
        if (!wallet.contains(password_key))
            throw new ConfigurationWalletException(configWalletPath, password_key);
    }

    private static final String REMOTE_VALIDATION_DEPRECATED_MSG = "Remote validation is deprecated and must not be relied on for new deployments. Use external access validation instead.";
    private static final String REMOTE_VALIDATION_AUTHORITY_MSG = "Remote validation link rejected because URI scheme or authority contains a template parameter.";
    private static final String CONFIG_URL_READ_TIMEOUT = "config.url.read.timeout";
    private static final String CONFIG_URL_CONNECTION_TIMEOUT = "config.url.connection.timeout";

    /**
     * Each OAuth prefix is completed by appending the configuration host name, which gives the
     * wallet key looked up above.
     */
    private static final String OATH_TOKEN_ENDPOINT = "oauth:token_endpoint:";
    private static final String OAUTH_CLIENT_ID = "oauth:client_id:";
    private static final String OAUTH_CLIENT_SECRET = "oauth:client_secret:";
    private static final String OAUTH_GRANT_TYPE = "oauth:grant_type:";
    private static final String OAUTH_GRANT_TYPE_CLIENT_CREDENTIALS = "client_credentials";
    private static final String OAUTH_GRANT_TYPE_PASSWORD = "password";
    private static final String OAUTH_PASSWORD = "oauth:password:";
    private static final String OAUTH_USERNAME = "oauth:username:";

    /**
     * Lists the properties in propertyNames order. Secret values are masked with asterisks, and a
     * null value prints as "name=" with nothing after it.
     */
    @Override
    public final String toString() {
        StringBuilder b = new StringBuilder();
        b.append("{");
        Iterator<String> iter = propertyNames().iterator();
        while(iter.hasNext()) {
            String name = iter.next();
            final TextOrTextSecret value = getTextOrTextSecret(name);
            b.append(name);
            b.append("=");
            if(value != null) {
                if(value.isSecret()) {
                    b.append("*********");
                } else {
                    b.append(value.getText());
                }
            }
            if (iter.hasNext()) {
                b.append(", ");
            }
        }
        b.append("}");
        return b.toString();
    }
}
