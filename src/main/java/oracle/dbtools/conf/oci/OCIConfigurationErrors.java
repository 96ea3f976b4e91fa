/*
 * Builds, without throwing them, the IOExceptions raised when the OCI instance configuration
 * cannot be read; each message names the configuration's OCID and the URI it was read from.
 */
package oracle.dbtools.conf.oci;

import java.io.IOException;
import java.net.URI;
import java.util.List;

/**
 * The errors of reading the instance configuration from the OCI configuration service.
 */
final class OCIConfigurationErrors {
    private OCIConfigurationErrors() {
    }

    static IOException cannotLoadConfiguration(final URI uri, final String ocid, final Throwable cause) {
        // A null cause leaves the message ending at the URI; otherwise the cause's text is
        // appended after a colon and the cause is chained.
        return new IOException("Cannot load the OCI instance configuration " + ocid + " from " + uri
                + (cause == null ? "" : ": " + cause), cause);
    }

    static IOException dataPlaneRequestFailed(final URI uri, final String ocid, final int status, final String requestId,
            final String body) {
        return new IOException("The OCI configuration service answered " + status + " for the instance configuration "
                + ocid + " at " + uri + " (opc-request-id " + requestId + "): " + body);
    }

    static IOException invalidInstanceConfiguration(final URI uri, final String ocid, final List<String> errors,
            final String body) {
        return new IOException("The OCI instance configuration " + ocid + " from " + uri + " is not valid: " + errors);
    }
}
