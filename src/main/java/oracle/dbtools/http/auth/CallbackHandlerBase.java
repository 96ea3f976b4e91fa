package oracle.dbtools.http.auth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * A callback handler that answers the callbacks it knows itself and hands the others on to a
 * parent handler. Without a parent, a callback it does not know is unsupported.
 */
public abstract class CallbackHandlerBase implements CallbackHandler {
    private final CallbackHandler parent;

    /**
     * @param parent the handler of the callbacks this one does not answer, may be null
     */
    protected CallbackHandlerBase(final CallbackHandler parent) {
        this.parent = parent;
    }

    @Override
    public void handle(final Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        // Only the callbacks this handler does not answer go to the parent, in one call and in
        // their original order.
        List<Callback> unhandled = new ArrayList<>();
        for (Callback callback : callbacks) {
            if (!handle(callback)) {
                unhandled.add(callback);
            }
        }
        // An empty callbacks array returns here without reaching the parent.
        if (unhandled.isEmpty()) {
            return;
        }
        if (parent == null) {
            // Only the first unanswered callback is reported in the exception.
            throw new UnsupportedCallbackException(unhandled.get(0));
        }
        parent.handle(unhandled.toArray(new Callback[0]));
    }

    /**
     * @param callback a callback
     * @return true when this handler answered it, false to hand it on
     * @throws IOException if the answer cannot be read
     */
    protected abstract boolean handle(Callback callback) throws IOException;

    /**
     * Asks a handler to answer callbacks.
     * @param handler the handler, may be null
     * @param callbacks the callbacks
     * @return true when the handler answered them, false when it does not support one of them
     */
    protected static boolean callback(final CallbackHandler handler, final Callback[] callbacks) {
        if (handler == null) {
            return false;
        }
        try {
            handler.handle(callbacks);
            return true;
        } catch (UnsupportedCallbackException e) {
            return false;
        } catch (IOException e) {
            // IOException is rethrown unchecked so the result stays a plain boolean.
            throw new IllegalStateException(e);
        }
    }
}
