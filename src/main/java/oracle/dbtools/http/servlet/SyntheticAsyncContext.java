/*
 * Stands in for an async context when no container is present. It hands back the request and
 * response it was built with and runs started work immediately. It also stores a timeout that
 * nothing here acts on. The dispatch and listener methods only log through Unimplemented and do no
 * work.
 */
package oracle.dbtools.http.servlet;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncListener;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * The asynchronous context of a request that runs without a container: work started through it
 * runs on the calling thread, and there is nothing to dispatch to.
 */
final class SyntheticAsyncContext implements AsyncContext {
    private final ServletRequest request;
    private final ServletResponse response;
    private long timeout;

    SyntheticAsyncContext(final ServletRequest request, final ServletResponse response) {
        this.request = request;
        this.response = response;
    }

    @Override
    public ServletRequest getRequest() {
        return request;
    }

    @Override
    public ServletResponse getResponse() {
        return response;
    }

    @Override
    public boolean hasOriginalRequestAndResponse() {
        // Always true, since this context only ever holds the pair given to its constructor.
        return true;
    }

    @Override
    public void dispatch() {
        Unimplemented.unimplemented();
    }

    @Override
    public void dispatch(final String path) {
        Unimplemented.unimplemented();
    }

    @Override
    public void dispatch(final ServletContext context, final String path) {
        Unimplemented.unimplemented();
    }

    @Override
    public void complete() {
        // the response is in memory, nothing to finish
    }

    @Override
    public void start(final Runnable run) {
        // The task runs synchronously on the caller's thread, so start returns only after it
        // finishes, and any exception it throws reaches the caller.
        run.run();
    }

    @Override
    public void addListener(final AsyncListener listener) {
        Unimplemented.unimplemented();
    }

    @Override
    public void addListener(final AsyncListener listener, final ServletRequest servletRequest, final ServletResponse servletResponse) {
        Unimplemented.unimplemented();
    }

    @Override
    public <T extends AsyncListener> T createListener(final Class<T> clazz) throws ServletException {
        Unimplemented.unimplemented();
        // After logging, the caller gets null instead of a listener instance.
        return null;
    }

    @Override
    public void setTimeout(final long timeout) {
        this.timeout = timeout;
    }

    @Override
    public long getTimeout() {
        return timeout;
    }
}
