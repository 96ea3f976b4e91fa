package oracle.dbtools.rest.requests;

/**
 * The value of a parameter that is a file uploaded in a multipart request body.
 */
public final class RequestFileParameter {
    private final String filename;
    private final String contentType;
    private final byte[] content;

    /**
     * @param filename the name the client gave the file
     * @param contentType the media type of the file
     * @param content the bytes of the file
     */
    public RequestFileParameter(final String filename, final String contentType, final byte[] content) {
        this.filename = filename;
        this.contentType = contentType;
        // The array is kept as given and content() returns that same array, so a change made
        // through either reference is seen by both.
        this.content = content;
    }

    public String filename() {
        return filename;
    }

    public String contentType() {
        return contentType;
    }

    public byte[] content() {
        return content;
    }
}
