/*
 * Stand-in for the OCI SDK's Database Tools service client: only its endpoint, the service's
 * address in the region of the caller's configuration profile
 * (https://dbtools.<region>.oci.oraclecloud.com). The server asks for it only when config.url does
 * not name the configuration service; tests and the example always set config.url.
 */
package com.oracle.bmc.databasetools;

import com.oracle.bmc.auth.AbstractAuthenticationDetailsProvider;
import com.oracle.bmc.auth.ConfigFileAuthenticationDetailsProvider;

/**
 * A client of the Database Tools service.
 */
public final class DatabaseToolsClient {
    private final String endpoint;

    private DatabaseToolsClient(final String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * @return a builder of a client
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return the service's address, or null when the caller's region is not known
     */
    public String getEndpoint() {
        return endpoint;
    }

    /**
     * Builds a {@link DatabaseToolsClient}.
     */
    public static final class Builder {
        private Builder() {
        }

        /**
         * @param authentication the caller's authentication, whose profile names the region
         * @return the client
         */
        public DatabaseToolsClient build(final AbstractAuthenticationDetailsProvider authentication) {
            final String region = authentication instanceof ConfigFileAuthenticationDetailsProvider profile
                    ? profile.getRegion() : null;
            return new DatabaseToolsClient(region == null ? null : "https://dbtools." + region + ".oci.oraclecloud.com");
        }
    }
}
