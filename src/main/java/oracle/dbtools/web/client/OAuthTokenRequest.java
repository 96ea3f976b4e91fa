/*
 * Builds and sends a POST to an OAuth token endpoint and returns the parsed token wrapped in a
 * MaybeValid. The static tokenRequest factories read each setting from a wallet under an alias
 * made of a fixed prefix plus the host name, then pick defaults for the payload format,
 * client-credentials mode and grant type. On each call, get() builds a fresh WebClient, puts the
 * client credentials either in a Basic header or in the payload, and maps failed responses to
 * specific exception types. Every failure is returned as an invalid result rather than thrown.
 * equals and hashCode compare only the request settings, not the clock, JSON streams or endpoint
 * resolver.
 */
package oracle.dbtools.web.client;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.time.Clock;
import java.util.Set;

import oracle.dbtools.common.SecretImpl;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.common.TextImpl;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.functions.MaybeValidSupplier;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.Forms;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * OAuth token request over a configured endpoint.
 */
public class OAuthTokenRequest implements MaybeValidSupplier<OAuthToken> {

	private final OAuthCredential.ClientCredentialsMode clientCredentialsMode;
	/**
	 * Optional. When set, it is handed to the WebClient and redirects are turned off for the token
	 * request.
	 */
	private final PinnedEndpointResolver endpointResolver;
	
	private final String clientId;
	private final TextSecret clientSecret;
	private final transient Clock clock;
	private final OAuthCredential.RequestPayloadFormat format;
	private final OAuthCredential.GrantType grantType;
	private final transient JSONStreams json;
	private final TextSecret password;
	/**
	 * Held as a Set, so scope order does not matter to equals and duplicate names collapse to one.
	 */
	private final Set<String> scopes;
	private final URI tokenEndpoint;
	private final String user;

	/**
	 * Each wallet alias is one of these prefixes followed by the host, e.g. "oauth:client_id:"
	 * plus host "myhost" gives "oauth:client_id:myhost".
	 */
	private static final String _PREFIX = "oauth:";
	private static final String ALIAS_CLIENT_CREDENTIALS_MODE = _PREFIX + "client_credentials_mode:";
	private static final String ALIAS_CLIENT_ID = _PREFIX + "client_id:";
	private static final String ALIAS_CLIENT_SECRET = _PREFIX + "client_secret:";
	private static final String ALIAS_FORMAT = _PREFIX + "request_format:";
	private static final String ALIAS_GRANT_TYPE = _PREFIX + "grant_type:";
	private static final String ALIAS_PASSWORD = _PREFIX + "password:";
	private static final String ALIAS_SCOPE = _PREFIX + "scope:";
	private static final String ALIAS_TOKEN_ENDPOINT = _PREFIX + "token_endpoint:";
	private static final String ALIAS_USERNAME = _PREFIX + "username:";

	/**
	 * Parameter names written into the form or JSON token request body.
	 */
	private static final String FIELD_CLIENT_ID = "client_id";
	private static final String FIELD_CLIENT_SECRET = "client_secret";
	private static final String FIELD_GRANT_TYPE = "grant_type";
	private static final String FIELD_PASSWORD = "password";
	private static final String FIELD_SCOPE = "scope";
	private static final String FIELD_USERNAME = "username";

	private static final String HEADER_CONTENT_TYPE = "Content-Type";

	OAuthTokenRequest(Clock clock, JSONStreams json, URI tokenEndpoint, OAuthCredential.RequestPayloadFormat format, OAuthCredential.GrantType grantType,
			String clientId, TextSecret clientSecret, String user, TextSecret password, Iterable<String> scopes,
			OAuthCredential.ClientCredentialsMode clientCredentialsMode) {
		// Passing a null resolver leaves redirect handling at the WebClient default, because get()
		// only disables redirects when a resolver is present.
		this(clock, json, tokenEndpoint, format, grantType, clientId, clientSecret, user, password, scopes, clientCredentialsMode, null);
	}

	OAuthTokenRequest(Clock clock, JSONStreams json, URI tokenEndpoint, OAuthCredential.RequestPayloadFormat format, OAuthCredential.GrantType grantType,
			String clientId, TextSecret clientSecret, String user, TextSecret password, Iterable<String> scopes,
			OAuthCredential.ClientCredentialsMode clientCredentialsMode, PinnedEndpointResolver endpointResolver) {
		this.clock = clock;
		this.json = json;
		this.format = format;
		this.tokenEndpoint = tokenEndpoint;
		this.grantType = grantType;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.user = user;
		this.password = password;
		this.scopes = Iterables.asSet(scopes);
		this.clientCredentialsMode = clientCredentialsMode;
		this.endpointResolver = endpointResolver;
	}

	/**
	 * Compares every setting that shapes the request but not clock, json or endpointResolver, so
	 * two requests that differ only in resolver are equal. OAuthCredential equality depends on
	 * this, through IssuedTokenSupplier.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		OAuthTokenRequest other = (OAuthTokenRequest) obj;
		if (clientCredentialsMode != other.clientCredentialsMode) {
			return false;
		}
		if (clientId == null) {
			if (other.clientId != null) {
				return false;
			}
		}
		else if (!clientId.equals(other.clientId)) {
			return false;
		}
		if (clientSecret == null) {
			if (other.clientSecret != null) {
				return false;
			}
		}
		else if (!clientSecret.equals(other.clientSecret)) {
			return false;
		}
		if (format != other.format) {
			return false;
		}
		if (grantType != other.grantType) {
			return false;
		}
		if (password == null) {
			if (other.password != null) {
				return false;
			}
		}
		else if (!password.equals(other.password)) {
			return false;
		}
		if (scopes == null) {
			if (other.scopes != null) {
				return false;
			}
		}
		else if (!scopes.equals(other.scopes)) {
			return false;
		}
		if (tokenEndpoint == null) {
			if (other.tokenEndpoint != null) {
				return false;
			}
		}
		else if (!tokenEndpoint.equals(other.tokenEndpoint)) {
			return false;
		}
		if (user == null) {
			if (other.user != null) {
				return false;
			}
		}
		else if (!user.equals(other.user)) {
			return false;
		}
		return true;
	}

	@Override
	public MaybeValid<OAuthToken> get() {
		try {
			// A Basic header is added only in BASIC mode and only when a client id exists. In
			// REQUEST_BODY mode, or with a null mode, no header is sent, and formPayload decides
			// whether the id and secret go in the body.
			WebClientCredential basicAuth = clientCredentialsMode == OAuthCredential.ClientCredentialsMode.BASIC && clientId != null
					? new HttpBasicClientCredential(clientId, clientSecret)
					: null;
			// The client is built again on every call, so nothing is kept between token requests.
			WebClient client = WebClient.builder(FallbackLog.log(), tokenEndpoint).credentials(basicAuth).endpointResolver(endpointResolver).build();
			String payload = payload();
			WebRequest.Builder requestBuilder = client.request(tokenEndpoint);
			// With a pinned resolver a redirect is not followed. A 3xx reply then fails the 200
			// check below and, since it is not 400, 401 or 502-504, becomes an
			// OAuthTokenRequestException.
			if (endpointResolver != null) {
				requestBuilder.followRedirects(false);
			}
			// format.addTo sets the Content-Type that matches the body produced by payload(), and
			// each request carries a fresh random ecid.
			WebRequest request = format.addTo(requestBuilder)
					.method("POST")
					.ecid(SecureEntropy.getInstance().randomIdentifier())
					.body(IOStreamsProvider.getInstance().asInputStream(payload))
					.build();
			try {
				WebResponse response = request.call();
				ContentType contentType = ContentType.contentType(response.header(HEADER_CONTENT_TYPE));
				// Success needs status exactly 200 and a JSON content type. For example, 201 with
				// JSON, or 200 with text/html, both go to oauthTokenRequestError.
				if (response.status() != 200 || contentType == null || !contentType.matches(ContentTypes.JSON)) {
					throw oauthTokenRequestError(response);
				}
				else {
					try (JSONReader reader = json.jsonReader(response.body())) {
						OAuthToken token = OAuthToken.read(reader);
						return MaybeValid.valid(clock, token);
					}
				}				
			}
			catch (SocketTimeoutException timeoutException) {
				// A read timeout is reported as an unavailable endpoint, the same class used for
				// 502, 503 and 504 responses.
				throw new OAuthTokenEndpointNotAvailableException(request, timeoutException);
			}
		}
		catch (Exception e) {
			// This catch also takes the IOException built by oauthTokenRequestError, so callers
			// never see a thrown exception. OAuthCredential.refreshToken reads the error from the
			// invalid result and completes its task exceptionally with it.
			return MaybeValid.invalid(clock, OAuthToken.class, e);
		}
	}
	@Override
	public int hashCode() {
		// Uses the same fields as equals, so resolver, clock and json do not change the hash
		// either.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((clientCredentialsMode == null) ? 0 : clientCredentialsMode.hashCode());
		result = prime * result + ((clientId == null) ? 0 : clientId.hashCode());
		result = prime * result + ((clientSecret == null) ? 0 : clientSecret.hashCode());
		result = prime * result + ((format == null) ? 0 : format.hashCode());
		result = prime * result + ((grantType == null) ? 0 : grantType.hashCode());
		result = prime * result + ((password == null) ? 0 : password.hashCode());
		result = prime * result + ((scopes == null) ? 0 : scopes.hashCode());
		result = prime * result + ((tokenEndpoint == null) ? 0 : tokenEndpoint.hashCode());
		result = prime * result + ((user == null) ? 0 : user.hashCode());
		return result;
	}

	public String payload() throws IOException {
		// Only JSON selects the JSON body; every other format value falls to the form-encoded
		// body.
		switch (format) {
		case JSON:
			return jsonPayload();
		default:
			return formPayload();
		}
	}

	private String formPayload() {
		// grant_type is always sent; username, password and scope only when set. Scopes are joined
		// with spaces, e.g. {read, write} gives scope "read write".
		ImmutableMap.Builder<String, TextOrTextSecret> formFields = Immutables.maps().builder()
				.add(FIELD_GRANT_TYPE, new TextImpl(grantType.text()));
		if (user != null) {
			formFields.add(FIELD_USERNAME, new TextImpl(user));
		}
		if (password != null) {
			formFields.add(FIELD_PASSWORD, new SecretImpl(password));
		}
		if (!NullOrEmpty.nullOrEmpty(scopes)) {
			formFields.add(FIELD_SCOPE, new TextImpl(Iterables.join(scopes, " ")));
		}
		// Client id and secret go in the body only in REQUEST_BODY mode; in BASIC mode they travel
		// in the Authorization header built in get().
		if (OAuthCredential.ClientCredentialsMode.REQUEST_BODY == clientCredentialsMode) {
			if (clientId != null) {
				formFields.add(FIELD_CLIENT_ID, new TextImpl(clientId));
			}
			if (clientSecret != null) {
				formFields.add(FIELD_CLIENT_SECRET, new SecretImpl(clientSecret));
			}
		}
		String payload = Forms.encode(formFields.build());
		return payload;
	}

	private String jsonPayload() throws IOException {
		// The JSON body holds only grant_type, username and password. Scopes and client id or
		// secret are never written here, so with JSON only a BASIC-mode header carries the client
		// credentials.
		StringBuilder b = new StringBuilder();
		try (JSONWriter w = json.jsonWriter(b)) {
			w.startObject();
			w.property(FIELD_GRANT_TYPE, grantType.text());
			w.property(FIELD_USERNAME, user);
			w.property(FIELD_PASSWORD, SecretsUtil.decryptSecret(password));
			w.endObject();
		}
		return b.toString();
	}

	/**
	 * @param response
	 *            failed token endpoint response
	 * @return IOException to throw
	 * @throws IOException
	 *             if the error body cannot be read
	 */
	private IOException oauthTokenRequestError(WebResponse response) throws IOException {
		// Returns the exception for the caller to throw. For example, 400 with a JSON error of
		// kind INVALID_GRANT gives InvalidResourceOwnerCredentials, and 401 with text/plain falls
		// through to OAuthTokenEndpointNotAvailableException.
		ContentType contentType;
		switch (response.status()) {
		case 400:
		case 401:
			contentType = ContentType.contentType(response.header(HEADER_CONTENT_TYPE));
			if (contentType != null && contentType.matches(ContentTypes.JSON)) {
				try (JSONReader reader = json.jsonReader(response.body())) {
					OAuthTokenRequestError error = OAuthTokenRequestError.read(reader);
					switch (error.kind()) {
					case INVALID_GRANT:
						return new InvalidResourceOwnerCredentials(response, error);
					default:
						return new OAuthTokenRequestException(response);
					}
				}
			}
			// a non-JSON error body is treated like an unavailable endpoint
		case 502:
		case 503:
		case 504:
			// endpoint temporarily unavailable
			return new OAuthTokenEndpointNotAvailableException(response);
		}
		
		// Any other status, such as 403, 404, 500 or a 3xx, ends here.
		return new OAuthTokenRequestException(response);
	}
	
	public static OAuthTokenRequest tokenRequest(Clock clock, JSONStreams json, String host, Wallet wallet) throws IOException {
		// Same lookup with no pinned resolver.
		return tokenRequest(clock, json, host, wallet, null);
	}

	public static OAuthTokenRequest tokenRequest(Clock clock, JSONStreams json, String host, Wallet wallet, PinnedEndpointResolver endpointResolver) throws IOException {
		// The token endpoint alias is the one required setting; if URIs.create gives null, the
		// IOException names the full alias that was looked up.
		URI tokenEndpoint = URIs.create(value(wallet, ALIAS_TOKEN_ENDPOINT, host));
		if (tokenEndpoint == null) {
			throw new IOException("Invalid key " + ALIAS_TOKEN_ENDPOINT + host);
		}
		// A missing format alias means FORM_DATA; an unknown name makes Enum.valueOf throw
		// IllegalArgumentException.
		OAuthCredential.RequestPayloadFormat format = OAuthCredential.RequestPayloadFormat.parse(value(wallet, ALIAS_FORMAT, host));
		String username = value(wallet, ALIAS_USERNAME, host);
		TextSecret password = secret(wallet, ALIAS_PASSWORD, host);
		String clientId = value(wallet, ALIAS_CLIENT_ID, host);
		TextSecret clientSecret = secret(wallet, ALIAS_CLIENT_SECRET, host);
		// The wallet keeps scopes as one comma-separated value, which formPayload later sends
		// space-separated.
		Iterable<String> scopes = Iterables.iterable(Text.commaDelimited(value(wallet, ALIAS_SCOPE, host)));
		OAuthCredential.ClientCredentialsMode clientCredentialsMode = OAuthCredential.ClientCredentialsMode.from(value(wallet, ALIAS_CLIENT_CREDENTIALS_MODE, host));
		// With no grant type alias, a stored password selects PASSWORD and its absence selects
		// CLIENT_CREDENTIALS.
		OAuthCredential.GrantType grantType = OAuthCredential.GrantType.from(value(wallet, ALIAS_GRANT_TYPE, host), password != null);
		return new OAuthTokenRequest(clock, json, tokenEndpoint, format, grantType, clientId, clientSecret, username, password, scopes, clientCredentialsMode, endpointResolver);
	}
	
	public static OAuthTokenRequest tokenRequest(Clock clock, JSONStreams json, URI serviceEndpoint, Wallet wallet, SecureEntropy secureEntropy) throws IOException {
		// Only the host is used for the lookup, so port and path are ignored, and services on the
		// same host share one set of aliases.
		String host = serviceEndpoint.getHost();
		return tokenRequest(clock, json, host, wallet);
	}

	/**
	 * Returns null when the alias is absent; callers treat null as "not configured".
	 */
	private static TextSecret secret(Wallet wallet, String prefix, String host) throws IOException {
		String secretAlias = prefix + host;
		if (wallet.contains(secretAlias)) {
			return wallet.getSecret(secretAlias);
		}
		else {
			return null;
		}		
	}
	
	/**
	 * Same lookup as secret but reads a plain value through wallet.get; returns null when the
	 * alias is absent.
	 */
	private static String value(Wallet wallet, String prefix, String host) throws IOException {
		String secretAlias = prefix + host;
		if (wallet.contains(secretAlias)) {
			return wallet.get(secretAlias);
		}
		else {
			return null;
		}
	}
}
