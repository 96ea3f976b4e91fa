package oracle.dbtools.web.client;

import java.io.InputStream;

import oracle.dbtools.common.immutables.ImmutableMultiMap;

/**
 * The response to a {@link WebRequest}: status, headers and body.
 */
public class WebResponse {
    private final WebRequest request;
    private final int status;
    private final String reason;
    private final ImmutableMultiMap<String, String> headers;
    /**
     * The stream is handed out unchanged by body(). This class never reads or closes it.
     */
    private final InputStream body;

    /**
     * Constructor
     * @param request the request
     * @param status the status code
     * @param reason the status reason
     * @param headers the headers, looked up without regard to case
     * @param body the body
     */
    public WebResponse(WebRequest request, int status, String reason, ImmutableMultiMap<String, String> headers,
            InputStream body) {
        this.request = request;
        this.status = status;
        this.reason = reason;
        this.headers = headers;
        this.body = body;
    }

    /** @return the status code */
    public int status() { return status; }

    /**
     * The first value of a header
     * @param name the header name
     * @return the value, or null
     */
    public String header(String name) {
        // A null header map is accepted, and then every lookup returns null.
        return headers == null ? null : headers.get(name);
    }

    /** @return the body */
    public InputStream body() { return body; }

    /** @return the request */
    public WebRequest request() { return request; }

    @Override
    public String toString() {
        // A null reason prints as empty and leaves two spaces, as in "503  GET /token". A null
        // request throws NullPointerException.
        return status + " " + (reason == null ? "" : reason) + " " + request.method() + " " + request.requestUri();
    }
}
