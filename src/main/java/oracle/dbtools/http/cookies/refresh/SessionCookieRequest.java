package oracle.dbtools.http.cookies.refresh;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.sessions.SecurityTokens;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The body of a request to extend the session cookie: a JSON object with the new lifetime of the
 * session, {@value #DURATION} (e.g. {@code "2h"}), and the CSRF token of the session,
 * {@value #CSRF}, as the description of the cookie gives it.
 */
class SessionCookieRequest {
    static final String DURATION = "duration";
    static final String CSRF = "csrf";

    /**
     * Set only after every check below has passed.
     */
    private final TimeDuration duration;

    /**
     * @param log the log
     * @param request the request
     * @param jsonObjects reads the body
     * @param tokens the security tokens of the scope; the CSRF token is compared with the session's
     *        own as it is, so they are not needed to open it
     * @param csrfToken the CSRF token of the session
     * @throws IOException if the body cannot be read
     * @throws BadRequestException if the body is not such an object
     * @throws ForbiddenException if the CSRF token is missing or is not the session's
     */
    SessionCookieRequest(final Log log, final HttpServletRequest request, final JSONObjects jsonObjects,
            final SecurityTokens tokens, final String csrfToken) throws IOException {
        // Reading the body comes first, so a malformed body is a 400 before the CSRF check. The
        // CSRF check then precedes the duration check, so a wrong token is a 403 even when the
        // duration is also bad.
        JSONObject body = body(request, jsonObjects);
        Object csrf = body.get(CSRF);
        // MessageDigest.isEqual takes the same time wherever the bytes differ, so the response
        // time does not show how much of the token matched. A non-string token, or a session
        // without one, is refused the same way.
        if (!(csrf instanceof String) || csrfToken == null
                || !MessageDigest.isEqual(((String) csrf).getBytes(StandardCharsets.UTF_8), csrfToken.getBytes(StandardCharsets.UTF_8))) {
            log.warning(HttpMessages.get(HttpMessages.CSRFError));
            throw new ForbiddenException(Reason.reason(CSRF, HttpMessages.from(HttpMessages.CSRFError)));
        }
        // Any JSON value whose text parses is accepted, e.g. "2h".
        Object text = body.get(DURATION);
        if (text == null) {
            throw new BadRequestException(Reason.reason(DURATION, HttpMessages.from("JSONPayload.2", DURATION)));
        }
        try {
            this.duration = TimeDuration.parse(text.toString());
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e, Reason.reason(DURATION, HttpMessages.from("JSONPayload.3", DURATION)));
        }
        // A duration that parses but is not enabled is refused with the same reason as one that
        // does not parse.
        if (!duration.enabled()) {
            throw new BadRequestException(Reason.reason(DURATION, HttpMessages.from("JSONPayload.3", DURATION)));
        }
    }

    /**
     * @return the new lifetime of the session
     */
    TimeDuration getDuration() {
        return duration;
    }

    private static JSONObject body(final HttpServletRequest request, final JSONObjects jsonObjects) throws IOException {
        // The whole body is read into memory and decoded as UTF-8, whatever charset the request
        // declares.
        String text = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Object value;
        try {
            value = jsonObjects.read(text);
        } catch (JSONIOException e) {
            throw new BadRequestException(e, Reason.reason("body", HttpMessages.from("JSONPayload.0")));
        }
        // Valid JSON that is not an object, such as an array or a number, gets reason
        // JSONPayload.1; unparsable text gets JSONPayload.0.
        if (!(value instanceof JSONObject)) {
            throw new BadRequestException(Reason.reason("body", HttpMessages.from("JSONPayload.1")));
        }
        return (JSONObject) value;
    }
}
