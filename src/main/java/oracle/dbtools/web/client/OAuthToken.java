package oracle.dbtools.web.client;

import java.io.IOException;
import java.time.Duration;

import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * An access token issued by an OAuth2 token endpoint (RFC 6749 section 5.1).
 */
public class OAuthToken {
    private final String accessToken;
    private final String tokenType;
    private final Duration expiresIn;

    OAuthToken(String accessToken, String tokenType, Duration expiresIn) {
        this.accessToken = accessToken;
        this.tokenType = tokenType;
        this.expiresIn = expiresIn;
    }

    /**
     * Read a token response: {@code access_token} is required, {@code token_type} defaults to
     * {@code Bearer} and {@code expires_in} (seconds) to zero
     * @param json the response body
     * @return the token
     * @throws IOException if the body is not a token response
     */
    public static OAuthToken read(JSONReader json) throws IOException {
        String accessToken = null;
        String tokenType = null;
        long expiresIn = 0;
        // Counts open objects and arrays, so only properties of the top-level object (depth 1) are
        // read. Same-named properties in nested values are skipped.
        int depth = 0;
        while (json.hasNext()) {
            JSONToken token = json.next();
            switch (token.type()) {
            case START_OBJECT:
            case START_ARRAY:
                ++depth;
                break;
            case END_OBJECT:
            case END_ARRAY:
                --depth;
                break;
            case PROPERTY_NAME:
                if (depth != 1) {
                    break;
                }
                String name = token.propertyName();
                if ("access_token".equals(name)) {
                    // The value is consumed here, so the loop resumes at the next property. A
                    // repeated property keeps its last value.
                    accessToken = expect(json, JSONToken.Type.STRING_VALUE).stringValue();
                } else if ("token_type".equals(name)) {
                    tokenType = expect(json, JSONToken.Type.STRING_VALUE).stringValue();
                } else if ("expires_in".equals(name)) {
                    // Accepts 3600 or "3600". longValue drops any fraction, so 3600.9 becomes
                    // 3600. Text such as "1h" makes parseLong throw NumberFormatException, which
                    // is not an IOException.
                    JSONToken value = json.next();
                    if (value.type() == JSONToken.Type.NUMERIC_VALUE) {
                        expiresIn = value.numberValue().longValue();
                    } else if (value.type() == JSONToken.Type.STRING_VALUE) {
                        expiresIn = Long.parseLong(value.stringValue().trim());
                    } else {
                        throw new OAuthTokenSyntaxException(JSONToken.Type.NUMERIC_VALUE, value.type());
                    }
                }
                break;
            default:
                break;
            }
        }
        // Checked only after the whole body is read, so properties may come in any order.
        if (accessToken == null) {
            throw new OAuthTokenSyntaxException("access_token");
        }
        // With no expires_in the lifetime is zero: OAuthCredential gives such a token expiry equal
        // to its issue time, so it is due for refresh at once.
        return new OAuthToken(accessToken, tokenType == null ? "Bearer" : tokenType, Duration.ofSeconds(expiresIn));
    }

    private static JSONToken expect(JSONReader json, JSONToken.Type type) throws IOException {
        JSONToken value = json.next();
        if (value.type() != type) {
            throw new OAuthTokenSyntaxException(type, value.type());
        }
        return value;
    }

    /** @return the access token */
    public String accessToken() { return accessToken; }

    /** @return how long the token lasts from when it was issued */
    public Duration expiresIn() { return expiresIn; }

    /**
     * Present the token on a request ({@code Authorization: Bearer ...})
     * @param request the request
     * @return the request
     */
    public WebRequest.Builder addTo(WebRequest.Builder request) {
        // Any case of "bearer" is sent as "Bearer". Other types are sent as given, with the token
        // after one space.
        String scheme = "bearer".equalsIgnoreCase(tokenType) ? "Bearer" : tokenType;
        return request.setHeader("Authorization", scheme + " " + accessToken);
    }

    @Override
    public String toString() {
        // Leaves the access token out, so printing an IssuedToken, whose toString includes this
        // one, does not show it.
        return "OAuthToken[type=" + tokenType + ", expiresIn=" + expiresIn + "]";
    }

    /**
     * A token endpoint response that is not valid
     */
    public static class OAuthTokenSyntaxException extends IOException {
        private static final long serialVersionUID = 1L;

        /**
         * @param expected the expected token
         * @param actual the token found
         */
        public OAuthTokenSyntaxException(JSONToken.Type expected, JSONToken.Type actual) {
            super("Expected " + expected + " but found " + actual);
        }

        /**
         * @param missingProperty the required property that is missing
         */
        public OAuthTokenSyntaxException(String missingProperty) {
            super("Missing property: " + missingProperty);
        }
    }
}
