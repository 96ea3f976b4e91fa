/*
 * Turns an OAuth token-endpoint error response, read as a stream of JSON tokens, into an immutable
 * value holding the error kind, an optional description and an optional URI. The static read
 * method walks every token the reader yields and picks out the known property names. For each one
 * it pulls the string value with a helper that checks the value's type. Only the error property is
 * required; if it is absent, or if any recognised property has a non-string value, an
 * OAuthTokenSyntaxException is thrown.
 */
package oracle.dbtools.web.client;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

import oracle.dbtools.common.util.URIs;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONToken;

public class OAuthTokenRequestError {

    public enum Kind {
        INVALID_CLIENT,
        INVALID_GRANT,
        INVALID_REQUEST,
        INVALID_SCOPE,
        UNAUTHORIZED_CLIENT,
        UNSUPPORTED_GRANT_TYPE;

        /**
         * Matches without regard to case by upper-casing with the root locale, so "invalid_grant"
         * becomes INVALID_GRANT; a code outside this set makes valueOf throw
         * IllegalArgumentException.
         */
        static Kind parse(CharSequence text) {
            return valueOf(text.toString().toUpperCase(Locale.ROOT));
        }
    }

    private final Kind kind;

    private final String description;

    private final URI uri;

    private OAuthTokenRequestError(Kind kind, String description, URI uri) {
        this.kind = kind;
        this.description = description;
        this.uri = uri;
    }

    public String description() {
        return this.description;
    }

    public Kind kind() {
        return this.kind;
    }

    public URI uri() {
        return this.uri;
    }

    public static OAuthTokenRequestError read(JSONReader json) throws IOException {

        Kind kind = null;
        String description = null;
        URI uri = null;

        // Reads until the reader is exhausted; tokens other than the recognised property names,
        // including the values of unrecognised properties, fall to the default branches and are
        // skipped.
        while (json.hasNext()) {
            JSONToken token = json.next();
            switch (token.type()) {
                case PROPERTY_NAME: {
                    String name = token.propertyName();
                    switch (name) {
                        case "error": {
                            kind = Kind.parse(expectStringValue(json));
                            continue;
                        }
                        case "description":
                        // Either spelling fills the same field, so when both appear the later one
                        // wins.
                        case "error_description": {
                            description = expectStringValue(json);
                            continue;
                        }
                        case "error_uri": {
                            uri = URIs.create(expectStringValue(json));
                            continue;
                        }
                        default: {
                            continue;
                        }
                    }
                }
                default: {
                    continue;
                }
            }
        }

        // Description and URI may stay null, but a missing error kind is rejected here.
        requireProperty("error", kind);

        return new OAuthTokenRequestError(kind, description, uri);
    }

    private static void expect(JSONToken.Type expected, JSONToken token) throws OAuthToken.OAuthTokenSyntaxException {
        JSONToken.Type actual = token.type();
        if (expected != actual) {
            throw new OAuthToken.OAuthTokenSyntaxException(expected, actual);
        }
    }

    private static String expectStringValue(JSONReader json) throws OAuthToken.OAuthTokenSyntaxException {
        JSONToken value = json.next();
        expect(JSONToken.Type.STRING_VALUE, value);
        return value.stringValue();
    }

    private static void requireProperty(String name, Object value) throws OAuthToken.OAuthTokenSyntaxException {
        if (value == null) {
            throw new OAuthToken.OAuthTokenSyntaxException(name);
        }
    }
}
