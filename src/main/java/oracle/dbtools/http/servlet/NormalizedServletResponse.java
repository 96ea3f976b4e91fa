package oracle.dbtools.http.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.HttpStatusCode;

/**
 * The response handed to filters and servlets: its status and headers can be read back and
 * removed, and listeners see it just before its headers are committed.
 */
public class NormalizedServletResponse extends HttpServletResponseWrapper implements ServletResponseState {
    /**
     * The request's method decides whether a body is sent.
     */
    private final HttpServletRequest request;
    private final List<ServletResponseListener> listeners = new ArrayList<>();
    /**
     * Ensures listeners run at most once, whichever commit paths are taken.
     */
    private boolean notified;

    NormalizedServletResponse(final HttpServletRequest request, final HttpServletResponse response) {
        super(response);
        this.request = request;
    }

    @Override
    public ServletResponseState addListener(final ServletResponseListener listener) {
        listeners.add(listener);
        return this;
    }

    @Override
    public boolean requiresResponseBody() {
        // A HEAD response never carries a body, whatever its status.
        return !HttpMethod.HEAD.equals(request.getMethod()) && HttpStatusCode.hasBody(getStatus());
    }

    /**
     * Removes every value of a header
     * @param name header name
     */
    public void removeHeader(final String name) {
        super.setHeader(name, null);
    }

    /**
     * Tells the listeners, once, that the headers are about to be committed. Called when the body
     * starts, and by the entry point when the request ends without one.
     */
    public void beforeCommit() {
        // A committed response can no longer change, so listeners are skipped and notified stays
        // false.
        if (!notified && !isCommitted()) {
            // Set before the listeners run, so a listener that writes to the response does not
            // start the notification again.
            notified = true;
            for (ServletResponseListener listener : listeners) {
                listener.beforeCommit(this);
            }
        }
    }

    @Override
    public void flushBuffer() throws IOException {
        // Listeners run before each call that commits the response or starts its body.
        beforeCommit();
        super.flushBuffer();
    }

    @Override
    public void sendError(final int sc) throws IOException {
        beforeCommit();
        super.sendError(sc);
    }

    @Override
    public void sendError(final int sc, final String msg) throws IOException {
        beforeCommit();
        super.sendError(sc, msg);
    }

    @Override
    public void sendRedirect(final String location) throws IOException {
        beforeCommit();
        super.sendRedirect(location);
    }

    /**
     * The body starts once the stream is taken, so the headers are final from then on.
     */
    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        beforeCommit();
        return super.getOutputStream();
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        beforeCommit();
        return super.getWriter();
    }
}
