/*
 * Checks a browser Origin header against the address the request arrived on. Scheme, host and
 * effective port are compared case-insensitively. An origin that is malformed or lacks a scheme or
 * host fails.
 */
package oracle.dbtools.ords.mcp.protocol;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.servlet.UriRequest;

// Accepts requests without an Origin header, or whose Origin matches the request's scheme, host and port.
final class McpOriginValidator {
    static boolean hasValidOrigin(HttpServletRequest request) {
        String origin = request.getHeader("Origin");
        if (origin == null) {
            return true;
        }
        try {
            // Malformed text makes URI.create throw IllegalArgumentException, which is caught
            // below and treated as a rejection.
            URI originUri = URI.create(origin);
            if (originUri.getScheme() == null || originUri.getHost() == null) {
                return false;
            }
            UriRequest uriRequest = UriRequest.uriRequest(request);
            return originUri.getScheme().equalsIgnoreCase(uriRequest.getScheme())
                    && originUri.getHost().equalsIgnoreCase(request.getServerName())
                    && normalizedPort(originUri.getScheme(), originUri.getPort())
                    == normalizedPort(uriRequest.getScheme(), request.getServerPort());
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    private static int normalizedPort(String scheme, int port) {
        // A port of -1 means none was given, so http becomes 80 and https 443. An https origin
        // without a port therefore matches a server on 443.
        if (port >= 0) {
            return port;
        }
        if ("http".equalsIgnoreCase(scheme)) {
            return 80;
        }
        if ("https".equalsIgnoreCase(scheme)) {
            return 443;
        }
        return port;
    }

    private McpOriginValidator() {
    }
}
