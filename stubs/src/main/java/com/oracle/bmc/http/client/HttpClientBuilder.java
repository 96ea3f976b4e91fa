/*
 * Stand-in for the OCI SDK HTTP client builder: base URI and request interceptors.
 */
package com.oracle.bmc.http.client;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Builds an {@link HttpClient}.
 */
public final class HttpClientBuilder {
    private final List<Map.Entry<Integer, RequestInterceptor>> interceptors = new ArrayList<>();
    private URI baseUri;

    private HttpClientBuilder() {
    }

    /**
     * @return a builder of a client
     */
    public static HttpClientBuilder create() {
        return new HttpClientBuilder();
    }

    /**
     * @param priority the order of the interceptor, lowest first
     * @param interceptor an interceptor of every request
     * @return this builder
     */
    public HttpClientBuilder registerRequestInterceptor(final int priority, final RequestInterceptor interceptor) {
        interceptors.add(Map.entry(priority, interceptor));
        return this;
    }

    /**
     * @param baseUri the URI of the client's requests
     * @return this builder
     */
    public HttpClientBuilder baseUri(final URI baseUri) {
        this.baseUri = baseUri;
        return this;
    }

    /**
     * @return the client
     */
    public HttpClient build() {
        interceptors.sort(Map.Entry.comparingByKey(Comparator.naturalOrder()));
        return new HttpClient(baseUri, interceptors.stream().map(Map.Entry::getValue).toList());
    }
}
