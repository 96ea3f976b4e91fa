package oracle.dbtools.http.servlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletInputStream;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.http.HttpMethod;

/**
 * The body of a request: for a POST or PUT of {@code application/x-www-form-urlencoded} it is read
 * and parsed into parameters (and can still be read again); any other body is left unread.
 */
public final class FormBody {
    private static final String FORM = "application/x-www-form-urlencoded";

    private final ImmutableMultiMap<String, String> parameters;
    private final ServletInputStream body;

    private FormBody(final ImmutableMultiMap<String, String> parameters, final ServletInputStream body) {
        this.parameters = parameters;
        this.body = body;
    }

    /**
     * @param method request method
     * @param contentType request content type, may be null
     * @param body request body
     * @return the body, parsed when it is a form
     */
    public static FormBody formBody(final String method, final String contentType, final ServletInputStream body) {
        ImmutableMultiMap.Builder<String, String> parameters = Immutables.multiMaps().builder();
        // Case-insensitive prefix match, so "application/x-www-form-urlencoded; charset=..."
        // counts; only POST and PUT bodies are parsed.
        boolean form = contentType != null && contentType.toLowerCase().startsWith(FORM)
                && (HttpMethod.POST.equals(method) || HttpMethod.PUT.equals(method));
        if (!form) {
            // The stream is passed on unread.
            return new FormBody(parameters.build(), body);
        }
        try {
            // The whole body is held in memory and decoded as UTF-8; any charset parameter of the
            // content type is not used.
            byte[] bytes = body.readAllBytes();
            for (String pair : new String(bytes, StandardCharsets.UTF_8).split("&")) {
                // Empty pairs, as in "a=1&&b=2", are skipped; a pair without '=' gets the empty
                // value.
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    parameters.add(decode(eq < 0 ? pair : pair.substring(0, eq)), decode(eq < 0 ? "" : pair.substring(eq + 1)));
                }
            }
            // The consumed stream is replaced by one over the same bytes, so the body can be read
            // again after parsing.
            return new FormBody(parameters.build(), ServletInStream.servletStream(new ByteArrayInputStream(bytes)));
        } catch (IOException e) {
            // Wrapped unchecked because formBody declares no checked exceptions.
            throw new UncheckedIOException(e);
        }
    }

    public ImmutableMultiMap<String, String> parameters() {
        return parameters;
    }

    public ServletInputStream body() {
        return body;
    }

    private static String decode(final String text) throws UnsupportedEncodingException {
        // URLDecoder turns '+' into a space and throws IllegalArgumentException on a malformed
        // escape such as "%zz".
        return URLDecoder.decode(text, StandardCharsets.UTF_8.name());
    }
}
