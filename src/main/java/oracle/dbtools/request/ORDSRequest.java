package oracle.dbtools.request;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.io.IOStreams;

/**
 * A request, read through the server's streams.
 */
public class ORDSRequest {

    private final HttpServletRequest request;
    private final IOStreams streams;

    public ORDSRequest(final HttpServletRequest request, final IOStreams streams) {
        this.request = request;
        this.streams = streams;
    }

    /**
     * @return the text of the request's body
     * @throws IOException the body cannot be read
     */
    public String getBody() throws IOException {
        // Each call reads the request's input stream afresh, and no copy is kept here, so what a
        // second call returns depends on what that stream still holds.
        return streams.asString(request.getInputStream());
    }
}
