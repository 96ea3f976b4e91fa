/*
 * Stand-in for the OCI SDK HTTP client's request interceptors (the request signer is one).
 */
package com.oracle.bmc.http.client;

/**
 * Acts on each request of a client just before it is sent, e.g. adds headers.
 */
public interface RequestInterceptor {
    /**
     * @param request the request
     */
    void intercept(HttpRequest request);
}
