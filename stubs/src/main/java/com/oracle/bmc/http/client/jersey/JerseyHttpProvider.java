/*
 * Stand-in for the OCI SDK's HTTP client provider (which builds on Jersey); this one builds the
 * stand-in clients over the JDK's HTTP client.
 */
package com.oracle.bmc.http.client.jersey;

import com.oracle.bmc.http.client.HttpClient;
import com.oracle.bmc.http.client.HttpClientBuilder;

/**
 * Makes {@link HttpClient} builders.
 */
public final class JerseyHttpProvider {
    private static final JerseyHttpProvider INSTANCE = new JerseyHttpProvider();

    private JerseyHttpProvider() {
    }

    /**
     * @return the provider
     */
    public static JerseyHttpProvider getInstance() {
        return INSTANCE;
    }

    /**
     * @return a builder of a client
     */
    public HttpClientBuilder newBuilder() {
        return HttpClientBuilder.create();
    }
}
