/*
 * Gathers the URI, method, headers, body and timeout for one OCI HTTP call. OCISignerV1 reads the
 * host, path, method, body and content type from it and adds the date, hash and Authorization
 * headers. build() then copies the headers into a java.net.http request, so signing must happen
 * before build().
 */
package oracle.dbtools.oci;

import java.net.URI;
import java.net.http.HttpRequest;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.baas.http.BAASHttpClients;

class OCIRequestBuilder {

	private final URI uri;
	private final BAASHttpClients httpClients;
	public final String method;
	/**
	 * Keys must match exactly, so setContentType and getContentType both use the lowercase
	 * "content-type"; setting the same key again replaces the earlier value.
	 */
	private final HashMap<String, String> headers;
	private Duration timeout;
	public byte[] body;

	OCIRequestBuilder(String uri, String method) {
		this(uri, method, BAASHttpClients.defaults());
	}

	OCIRequestBuilder(String uri, String method, BAASHttpClients httpClients) {
		this.uri = URI.create(uri);
		this.httpClients = httpClients;
		this.method = method;
		this.headers = new HashMap<>();
		// The timeout defaults to the shared client setting until timeout() overrides it.
		this.timeout = httpClients.requestTimeout();
	}

	public OCIRequestBuilder header(String key, String value) {
		headers.put(key, value);
		return this;
	}

	public OCIRequestBuilder setContentType(String contentType) {
		return header("content-type", contentType);
	}

	public String getContentType() {
		return headers.get("content-type");
	}

	public OCIRequestBuilder addBody(byte[] body) {
		this.body = body;
		return this;
	}

	public OCIRequestBuilder addBody(byte[] body, String contentType) {
		this.body = body;
		setContentType(contentType);
		return this;
	}

	public OCIRequestBuilder timeout(Duration timeout) {
		this.timeout = timeout;
		return this;
	}

	public String getHost() {
		return uri.getHost();
	}

	public String getPath() {
		// Keep the raw query form so OCI signing sees the same bytes sent over HTTP.
		String uriPath = uri.getRawPath();
		String uriQuery = uri.getRawQuery();
		return (uriQuery == null) ? uriPath : uriPath + '?' + uriQuery;
	}

	public String getPath(boolean queryParam) {
		// Passing false returns the decoded path without the query, which differs from the signed
		// form when the URI has escapes.
		return queryParam ? getPath() : uri.getPath();
	}

	public HttpRequest build() {
		HttpRequest.Builder request = httpClients.newRequestBuilder(uri, timeout);

		for (Map.Entry<String, String> entry : headers.entrySet()) {
			request = request.header(entry.getKey(), entry.getValue());
		}

		// A null body sends an empty request rather than failing.
		request = request.method(method,
				(body == null) ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));

		return request.build();
	}

}
