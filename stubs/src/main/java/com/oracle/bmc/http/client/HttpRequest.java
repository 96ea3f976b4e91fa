/*
 * Stand-in for the OCI SDK HTTP request: method, URI and headers, sent asynchronously by the
 * JDK's HTTP client.
 */
package com.oracle.bmc.http.client;

import java.io.InputStream;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletionStage;

/**
 * A request; {@link #execute()} sends it.
 */
public final class HttpRequest {
    private final java.net.http.HttpClient client;
    private final Method method;
    private final URI uri;
    private final List<RequestInterceptor> interceptors;
    private final Map<String, String> headers = new LinkedHashMap<>();

    HttpRequest(final java.net.http.HttpClient client, final Method method, final URI uri,
            final List<RequestInterceptor> interceptors) {
        this.client = client;
        this.method = method;
        this.uri = uri;
        this.interceptors = interceptors;
    }

    /**
     * Set a header, replacing one of the same name (in any case)
     * @param name the name
     * @param value the value
     * @return this request
     */
    public HttpRequest header(final String name, final String value) {
        headers.put(name.toLowerCase(Locale.ROOT), value);
        return this;
    }

    /**
     * @param name a header name, in any case
     * @return its value, or null
     */
    public String header(final String name) {
        return headers.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * @return the method
     */
    public Method method() {
        return method;
    }

    /**
     * @return the URI
     */
    public URI uri() {
        return uri;
    }

    /**
     * Let the interceptors act on the request, then send it
     * @return the response, when it arrives
     */
    public CompletionStage<HttpResponse> execute() {
        interceptors.forEach(interceptor -> interceptor.intercept(this));
        final java.net.http.HttpRequest.Builder request = java.net.http.HttpRequest.newBuilder(uri)
                .method(method.name(), java.net.http.HttpRequest.BodyPublishers.noBody());
        headers.forEach(request::header);
        return client.sendAsync(request.build(), java.net.http.HttpResponse.BodyHandlers.ofInputStream())
                .thenApply(HttpResponse::new);
    }
}
