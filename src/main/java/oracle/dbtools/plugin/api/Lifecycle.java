package oracle.dbtools.plugin.api;

/**
 * A service that is told when the application starts and stops. Every provider of
 * {@code Lifecycle} in the application scope is started once the application context is built,
 * and shut down, in reverse order, when it is destroyed.
 */
public interface Lifecycle {
    /**
     * Called once the application context is ready
     */
    void startup();

    /**
     * Called when the application context is destroyed
     */
    void shutdown();
}
