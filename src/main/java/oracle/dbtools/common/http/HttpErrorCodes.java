package oracle.dbtools.common.http;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.errors.Problem;
import oracle.dbtools.common.identifiers.RequestIdentifier;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * The HTTP error status codes, each with its title and a short code made from the title (e.g.
 * 404, "Not Found", {@code NotFound}).
 */
public final class HttpErrorCodes {

    /**
     * Concurrent because of() may add statuses from many threads; computeIfAbsent keeps one
     * instance per status.
     */
    private static final Map<Integer, HttpErrorCodes> CODES = new ConcurrentHashMap<>();

    /** Problems that are no more specific than their status code have this type (RFC 9457) */
    private static final URI BLANK = URI.create("about:blank");

    /** 555: a resource defined by a user failed while it ran */
    public static final HttpErrorCodes USER_DEFINED_RESOURCE_ERROR = define(555, "User Defined Resource Error");

    static {
        // Like the field above, this block relies on CODES being made first.
        define(400, "Bad Request");
        define(401, "Unauthorized");
        define(402, "Payment Required");
        define(403, "Forbidden");
        define(404, "Not Found");
        define(405, "Method Not Allowed");
        define(406, "Not Acceptable");
        define(407, "Proxy Authentication Required");
        define(408, "Request Timeout");
        define(409, "Conflict");
        define(410, "Gone");
        define(411, "Length Required");
        define(412, "Precondition Failed");
        define(413, "Content Too Large");
        define(414, "URI Too Long");
        define(415, "Unsupported Media Type");
        define(416, "Range Not Satisfiable");
        define(417, "Expectation Failed");
        define(421, "Misdirected Request");
        define(422, "Unprocessable Content");
        define(423, "Locked");
        define(424, "Failed Dependency");
        define(425, "Too Early");
        define(426, "Upgrade Required");
        define(428, "Precondition Required");
        define(429, "Too Many Requests");
        define(431, "Request Header Fields Too Large");
        define(451, "Unavailable For Legal Reasons");
        define(500, "Internal Server Error");
        define(501, "Not Implemented");
        define(502, "Bad Gateway");
        define(503, "Service Unavailable");
        define(504, "Gateway Timeout");
        define(505, "HTTP Version Not Supported");
        define(507, "Insufficient Storage");
        define(511, "Network Authentication Required");
    }

    private final int status;
    private final String title;

    private HttpErrorCodes(final int status, final String title) {
        this.status = status;
        this.title = title;
    }

    private static HttpErrorCodes define(final int status, final String title) {
        final HttpErrorCodes code = new HttpErrorCodes(status, title);
        // A status defined again replaces the earlier entry.
        CODES.put(status, code);
        return code;
    }

    /**
     * @param status an HTTP status code
     * @return the error code of the status; a status with no known title gets the title
     *         "HTTP Error &lt;status&gt;"
     */
    public static HttpErrorCodes of(final int status) {
        // An unknown status is cached on first use, e.g. of(599) gives "HTTP Error 599" with code
        // HTTPError599; the map grows by one entry for each distinct unknown status.
        return CODES.computeIfAbsent(status, s -> new HttpErrorCodes(s, "HTTP Error " + s));
    }

    /**
     * @return the HTTP status code
     */
    public int status() {
        return status;
    }

    /**
     * @return the short code, the title without spaces, e.g. {@code NotFound}
     */
    public String code() {
        // E.g. "Request Header Fields Too Large" gives RequestHeaderFieldsTooLarge.
        return title.replace(" ", "");
    }

    /**
     * @return the title, e.g. "Not Found"
     */
    public Translatable title() {
        // Titles are English and are never translated.
        return Translatables.notTranslatable(title);
    }

    /**
     * @return the URI identifying this kind of problem
     */
    public URI type() {
        // Every code has the same type, since none is more specific than its status.
        return BLANK;
    }

    /**
     * @param requestId the request the error occurred in, may be null
     * @return an occurrence of the problem of this error code, with no further detail
     */
    public Problem.Instance asProblem(final RequestIdentifier requestId) {
        // requestId may be null.
        return Problem.builder(this).build().instance().build().with(requestId);
    }

    @Override
    public String toString() {
        return status + " " + title;
    }
}
