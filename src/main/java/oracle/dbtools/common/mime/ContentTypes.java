package oracle.dbtools.common.mime;

/**
 * The media types the server reads and writes.
 */
public final class ContentTypes {

    /** Comma separated values */
    public static final ContentType CSV = ContentType.contentType("text/csv");
    /** A form, encoded as in a URL query */
    public static final ContentType FORM_DATA = ContentType.contentType("application/x-www-form-urlencoded");
    /** A GraphQL response */
    public static final ContentType GRAPHQL = ContentType.contentType("application/graphql-response+json");
    /** An HTML page */
    public static final ContentType HTML = ContentType.contentType("text/html");
    /** JSON */
    public static final ContentType JSON = ContentType.contentType("application/json");
    /** An OpenAPI document in JSON */
    public static final ContentType OPEN_API_JSON = ContentType.contentType("application/vnd.oai.openapi+json");
    /** An OpenAPI version 3 document in JSON */
    public static final ContentType OPEN_API_V3_JSON = ContentType.contentType("application/vnd.oai.openapi+json;version=3.0");
    /** Problem details (RFC 9457) in JSON */
    public static final ContentType PROBLEM_JSON = ContentType.contentType("application/problem+json");
    /** SQL text */
    public static final ContentType SQL = ContentType.contentType("application/sql");
    /** Bytes of an unknown type */
    public static final ContentType UNKNOWN = ContentType.contentType("application/octet-stream");

    /**
     * Not instantiated; the class only holds the constants.
     */
    private ContentTypes() {
    }

    /**
     * @param contentType a media type, e.g. the value of a {@code Content-Type} header; may be null
     * @return true when content of that type is text (so it can be shown, e.g. in a trace)
     */
    public static boolean isTextual(final String contentType) {
        // An unparseable value counts as not textual instead of throwing to the caller.
        try {
            final ContentType type = ContentType.contentType(contentType);
            // Null or blank input parses to null and is not textual. E.g. text/csv and
            // application/problem+json are textual, and application/octet-stream is not.
            return type != null && type.isTextual();
        } catch (ContentType.IllegalContentTypeException e) {
            return false;
        }
    }
}
