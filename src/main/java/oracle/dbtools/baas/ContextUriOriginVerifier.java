package oracle.dbtools.baas;

import jakarta.inject.Inject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Validates the origin of the context_uri query parameter against the configured allowlist.
 * Mobile flows instead require a code_challenge parameter.
 */
@Provides
public class ContextUriOriginVerifier implements BAASVerifier {
	private static final String INVALID_CONTEXT_URI = "Invalid context_uri";
	private static final String UNAUTHORIZED_CONTEXT_URI_ORIGIN = "Unauthorized context_uri origin";
	private static final String INVALID_MOBILE_FLOW = "Invalid mobile social login flow";

    private final SecureConfiguration secureConfiguration;

    @Inject
    public ContextUriOriginVerifier(SecureConfiguration secureConfiguration) {
        this.secureConfiguration = secureConfiguration;
    }

    @Override
    public void verify(HttpServletRequest req) throws BAASVerifier.Exception {
        String device = req.getParameter("device");
        String codeChallenge = req.getParameter("code_challenge");

        // The comparison is exact and case-sensitive, so "Mobile" takes the context_uri path.
        if ("mobile".equals(device)) {
            if (codeChallenge == null || codeChallenge.isBlank()) {
                throw new BAASVerifier.Exception(400, INVALID_MOBILE_FLOW);
            }
            return;
        }

        String contextUri = req.getParameter("context_uri");
        if (contextUri == null || contextUri.isBlank()) {
            throw new BAASVerifier.Exception(400, INVALID_CONTEXT_URI);
        }

        ValidationResult validationResult = validate(contextUri);
        if (!validationResult.isValid()) {
            throw new BAASVerifier.Exception(validationResult.getStatusCode(), validationResult.getErrorMessage());
        }
    }

    private ValidationResult validate(String contextUri) {
        String normalizedOrigin;
        try {
            normalizedOrigin = normalizeOrigin(contextUri);
        } catch (IllegalArgumentException e) {
            return ValidationResult.invalidContextUri();
        }

        // Any configured entry that normalizeOrigin rejects throws IllegalArgumentException from
        // here. It is not caught by the try block above, which covers only the request's own URI.
        Set<String> allowedOrigins = dynamicAllowedOrigins(secureConfiguration);
        if (!allowedOrigins.contains(normalizedOrigin)) {
            return ValidationResult.unauthorizedOrigin();
        }

        return ValidationResult.valid();
    }

    public static String normalizeOrigin(String contextUri) {
        URI uri;
        try {
            uri = new URI(contextUri.trim());
        } catch (URISyntaxException | NullPointerException e) {
            throw new IllegalArgumentException(INVALID_CONTEXT_URI, e);
        }

        String scheme = uri.getScheme();
        String host = uri.getHost();
        // This rejects relative URIs and URIs with no server host, such as "mailto:x" or "/path".
        // A URI whose authority java.net.URI cannot parse as a server also has a null host and is
        // rejected.
        if (!uri.isAbsolute() || scheme == null || host == null) {
            throw new IllegalArgumentException(INVALID_CONTEXT_URI);
        }

        String normalizedScheme = scheme.toLowerCase(Locale.ROOT);
        String normalizedHost = host.toLowerCase(Locale.ROOT);
        StringBuilder origin = new StringBuilder();
        origin.append(normalizedScheme).append("://");
        if (normalizedHost.contains(":")) {
            origin.append('[').append(normalizedHost).append(']');
        } else {
            origin.append(normalizedHost);
        }

        int port = uri.getPort();
        if (port >= 0 && !isDefaultPort(normalizedScheme, port)) {
            origin.append(':').append(port);
        }

        return origin.toString();
    }

    /**
     * Entries are separated by whitespace and kept in insertion order. A null configuration, a
     * missing key or a blank value gives an empty set, so every non-mobile request then fails with
     * 403.
     */
    static Set<String> dynamicAllowedOrigins(SecureConfiguration secureConfiguration) {
        Set<String> allowedOrigins = new LinkedHashSet<>();
        String configuredOrigins = secureConfiguration == null
                ? null
                : secureConfiguration.get("dynamic.allowed.origins.baas");
        if (configuredOrigins == null || configuredOrigins.isBlank()) {
            return allowedOrigins;
        }

        for (String originValue : configuredOrigins.split("\\s+")) {
            String trimmedOrigin = originValue.trim();
            if (!trimmedOrigin.isEmpty()) {
                allowedOrigins.add(normalizeOrigin(trimmedOrigin));
            }
        }

        return allowedOrigins;
    }

    private static boolean isDefaultPort(String scheme, int port) {
        return ("http".equals(scheme) && port == 80)
                || ("https".equals(scheme) && port == 443);
    }

    /**
     * Carries the outcome of validate. A valid result has statusCode 0 and a null message, and
     * these are read only when isValid is false.
     */
    private static final class ValidationResult {
        private final boolean valid;
        private final int statusCode;
        private final String errorMessage;

        private ValidationResult(boolean valid, int statusCode, String errorMessage) {
            this.valid = valid;
            this.statusCode = statusCode;
            this.errorMessage = errorMessage;
        }

        public boolean isValid() {
            return valid;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        private static ValidationResult valid() {
            return new ValidationResult(true, 0, null);
        }

        private static ValidationResult invalidContextUri() {
            return new ValidationResult(false, 400, INVALID_CONTEXT_URI);
        }

        private static ValidationResult unauthorizedOrigin() {
            return new ValidationResult(false, 403, UNAUTHORIZED_CONTEXT_URI_ORIGIN);
        }
    }
}
