package oracle.dbtools.entrypoint;

import java.util.concurrent.atomic.AtomicReference;

import oracle.dbtools.common.app.ApplicationContext;

/**
 * Lets several servlet contexts (the main context and the MCP context) share the application
 * context that the first of them builds.
 */
public class SharedApplicationContextReference {
    /**
     * The atomic reference makes a context set by one servlet context's thread visible to the
     * others without locking.
     */
    private final AtomicReference<ApplicationContext> context = new AtomicReference<>();

    /**
     * The shared application context
     * @return the context, or null before it is built
     */
    public ApplicationContext get() {
        return context.get();
    }

    /**
     * Share an application context
     * @param applicationContext the context, or null once it is destroyed
     */
    public void set(ApplicationContext applicationContext) {
        // Passing null clears the reference, so later get() calls see no context rather than a
        // closed one.
        context.set(applicationContext);
    }
}
