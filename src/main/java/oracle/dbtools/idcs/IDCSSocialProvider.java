/*
 * Calls an IDCS domain's OAuth2 token endpoint with a client id and secret, both to obtain a
 * client-credentials access token and to exchange an authorization code with a PKCE verifier.
 * getAuthorization caches the first non-null token in the instance and returns it on later calls.
 * exchangeAuthorizationCode returns the parsed token response or null, and logs only the operation
 * name and status.
 */
package oracle.dbtools.idcs;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.plugin.api.logging.Log;

public class IDCSSocialProvider {

	private final String clientID;
	private final String clientSecret;
	private final String domainURL;
	private final Log log;

	private final BAASHttpClients httpClients;

	/**
	 * Null until a token is fetched; a failed fetch stores null, so the next call tries again.
	 */
	private String auth;

	public IDCSSocialProvider(final String clientID, final String clientSecret, final String domainURL, final Log log) {
		this(clientID, clientSecret, domainURL, log, BAASHttpClients.defaults());
	}

	public IDCSSocialProvider(final String clientID, final String clientSecret, final String domainURL, final Log log,
			final BAASHttpClients httpClients) {
		this.clientID = clientID;
		this.clientSecret = clientSecret;
		this.domainURL = domainURL;
		this.auth = null;
		this.log = log;
		this.httpClients = httpClients;
	}

	public String getAuthorization() {
		if (this.auth != null) {
			return this.auth;
		}

		final String reqURL = this.domainURL + "/oauth2/v1/token";
		final String cred = this.clientID + ":" + this.clientSecret;
		final String requestBody = "grant_type=client_credentials&scope=urn:opc:idm:__myscopes__";
		final Base64.Encoder enc = Base64.getEncoder();
		// The credentials are Base64-encoded with the platform default charset on every call; they
		// are never kept in encoded form as in IDCSSecretHandler.
		final String encoded = enc.encodeToString(cred.getBytes());

		final Map<String, String> headers = Map.of("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8",
				"Authorization", "Basic " + encoded);

		final HttpClient httpClient = this.httpClients.httpClient();
		final HttpRequest.Builder requestBuilder = this.httpClients.newRequestBuilder(URI.create(reqURL))
				.POST(HttpRequest.BodyPublishers.ofString(requestBody, StandardCharsets.UTF_8));
		headers.forEach(requestBuilder::header);
		final HttpRequest request = requestBuilder.build();
		try {
			JsonObject jwtObj = null;
			final HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
			final int statusCode = response.statusCode();
			try (final InputStream responseBody = response.body()) {
				String token = null;
				if (statusCode == 200) {
					final JsonReader reader = Json.createReader(responseBody);
					jwtObj = reader.readObject();
					reader.close();
					token = jwtObj.getString("access_token");
				}
				// Assigns and returns in one step, caching the token; a status other than 200
				// gives null and leaves nothing cached.
				return this.auth = token;
			}
		} catch (final Exception e) {
			// Network or JSON errors, including a missing access_token, yield null without logging
			// or caching.
			return null;
		}
	}

	public JsonObject exchangeAuthorizationCode(final String authorizationCode, final String codeVerifier, final String redirectURI) {
		final String reqURL = this.domainURL + "/oauth2/v1/token";
		final String cred = this.clientID + ":" + this.clientSecret;
		// Each value is URL-encoded so that characters such as & or = in the code or redirect URI
		// cannot split the form body; client_id is sent in both the body and the Basic header.
		final String requestBody = "grant_type=authorization_code&code=" + URLEncoding.encode(authorizationCode)
				+ "&redirect_uri=" + URLEncoding.encode(redirectURI) + "&code_verifier=" + URLEncoding.encode(codeVerifier)
				+ "&client_id=" + URLEncoding.encode(this.clientID);
		final Base64.Encoder enc = Base64.getEncoder();
		final String encoded = enc.encodeToString(cred.getBytes());

		final Map<String, String> headers = Map.of("Content-Type", "application/x-www-form-urlencoded", "Authorization",
				"Basic " + encoded);

		final HttpClient httpClient = this.httpClients.httpClient();
		final HttpRequest.Builder requestBuilder = this.httpClients.newRequestBuilder(URI.create(reqURL))
				.POST(HttpRequest.BodyPublishers.ofString(requestBody, StandardCharsets.UTF_8));
		headers.forEach(requestBuilder::header);
		final HttpRequest request = requestBuilder.build();
		try {
			JsonObject jwtObj = null;
			// Reads the whole body as a String, unlike getAuthorization, which streams it.
			final HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
			final int statusCode = response.statusCode();
			if (statusCode == 200) {
				final JsonReader reader = Json.createReader(new StringReader(response.body()));
				jwtObj = reader.readObject();
			} else {
				// Logs only the operation and status, never the response body or the codes.
				this.log.warning(IDCSSafeMessages.operationFailed("exchangeAuthorizationCode", statusCode));
			}
			return jwtObj;
		} catch (final Exception e) {
			// Logs at severe and returns null, the same result a status other than 200 gives, so
			// callers cannot tell the two cases apart.
			this.log.severe(IDCSSafeMessages.operationError("exchangeAuthorizationCode"));
			return null;
		}
	}
}
