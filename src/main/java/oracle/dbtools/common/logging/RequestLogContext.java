package oracle.dbtools.common.logging;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values (the request's ECID, its tenant...) that every message logged by the current thread
 * carries while a request is served. {@link #open()} starts a context on the thread and
 * {@link #close()} ends it, bringing back the context that was there before.
 */
public final class RequestLogContext implements AutoCloseable {

    /**
     * Each thread has its own context. Each context links to the one it replaced, so nested
     * contexts form a stack.
     */
    private static final ThreadLocal<RequestLogContext> CURRENT = new ThreadLocal<>();

    /** The attribute holding the request's ECID */
    private static final String ECID = "ecid";

    private final RequestLogContext previous;
    /**
     * Insertion order is kept, so values appear in log lines in the order they were first set.
     * Setting an existing name again keeps its place.
     */
    private final Map<String, String> attributes = new LinkedHashMap<>();

    private RequestLogContext(final RequestLogContext previous) {
        this.previous = previous;
    }

    /**
     * Start a context on the current thread.
     *
     * @return the context, to close when the request is served
     */
    public static RequestLogContext open() {
        // A context opened inside another starts empty; it does not inherit the outer context's
        // values.
        final RequestLogContext context = new RequestLogContext(CURRENT.get());
        CURRENT.set(context);
        return context;
    }

    /**
     * @param ecid the ECID of the request
     */
    public void setECID(final String ecid) {
        // This writes to this context even when it is no longer the thread's current one.
        put(ECID, ecid);
    }

    /**
     * Set a value of the current thread's context; without an open context the value is dropped.
     *
     * @param name  the name of the value
     * @param value the value; null removes it
     */
    public static void setAttribute(final String name, final String value) {
        final RequestLogContext context = CURRENT.get();
        if (context != null) {
            context.put(name, value);
        }
    }

    /**
     * @param name the name of a value
     * @return the value in the current thread's context, or null
     */
    public static String getAttribute(final String name) {
        final RequestLogContext context = CURRENT.get();
        return context == null ? null : context.attributes.get(name);
    }

    /**
     * @return the values of the current thread's context as text, e.g. {@code [ecid=x tenant=y]},
     *         or an empty text when there are none
     */
    static String describe() {
        final RequestLogContext context = CURRENT.get();
        if (context == null || context.attributes.isEmpty()) {
            return "";
        }
        final StringBuilder text = new StringBuilder("[");
        for (final Map.Entry<String, String> attribute : context.attributes.entrySet()) {
            // A length above 1 means an entry already follows the opening bracket.
            if (text.length() > 1) {
                text.append(' ');
            }
            text.append(attribute.getKey()).append('=').append(attribute.getValue());
        }
        // The trailing space separates the prefix from the message, e.g. "[ecid=x] message".
        return text.append("] ").toString();
    }

    private void put(final String name, final String value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    @Override
    public void close() {
        // Closing a context that is not current changes nothing. That covers a second close, and
        // also closing an outer context while an inner one is still open, which leaves the inner
        // one in place.
        if (CURRENT.get() == this) {
            if (previous == null) {
                // remove() drops the thread's entry entirely, so a reused thread keeps no context.
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }
}
