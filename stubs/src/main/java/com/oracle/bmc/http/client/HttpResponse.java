/*
 * Stand-in for the OCI SDK HTTP response: status, headers and a streamed body.
 */
package com.oracle.bmc.http.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * The response to an {@link HttpRequest}.
 */
public final class HttpResponse implements AutoCloseable {
    private final java.net.http.HttpResponse<InputStream> response;

    HttpResponse(final java.net.http.HttpResponse<InputStream> response) {
        this.response = response;
    }

    /**
     * @return the status code
     */
    public int status() {
        return response.statusCode();
    }

    /**
     * @param name a header name, in any case
     * @return its first value, or null
     */
    public String header(final String name) {
        return response.headers().firstValue(name).orElse(null);
    }

    /**
     * @return the body
     */
    public CompletionStage<InputStream> streamBody() {
        return CompletableFuture.completedFuture(response.body());
    }

    /**
     * Closes the body, releasing the connection.
     */
    @Override
    public void close() {
        try {
            response.body().close();
        } catch (IOException e) {
            // already closed or broken: nothing left to release
        }
    }
}
