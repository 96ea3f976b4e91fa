/*
 * Stand-in for the OCI SDK HTTP client: requests to one base URI, sent by the JDK's HTTP client
 * after the registered interceptors (e.g. the request signer) have acted on them.
 */
package com.oracle.bmc.http.client;

import java.net.URI;
import java.util.List;

/**
 * Makes requests to a base URI.
 */
public final class HttpClient {
    private static final java.net.http.HttpClient JDK = java.net.http.HttpClient.newHttpClient();

    private final URI baseUri;
    private final List<RequestInterceptor> interceptors;

    HttpClient(final URI baseUri, final List<RequestInterceptor> interceptors) {
        this.baseUri = baseUri;
        this.interceptors = interceptors;
    }

    /**
     * @param method the method
     * @return a request to the base URI
     */
    public HttpRequest createRequest(final Method method) {
        return new HttpRequest(JDK, method, baseUri, interceptors);
    }
}
