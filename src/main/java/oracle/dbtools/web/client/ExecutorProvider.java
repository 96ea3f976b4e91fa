package oracle.dbtools.web.client;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The executor on which credentials refresh their tokens in the background.
 */
public final class ExecutorProvider {
    /**
     * Threads are made on demand and reused while idle. As daemon threads, they do not keep the
     * JVM from exiting.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "web-client-refresh");
        thread.setDaemon(true);
        return thread;
    });

    private ExecutorProvider() {
    }

    /**
     * The shared executor
     * @return the executor
     */
    public static Executor getInstance() {
        return EXECUTOR;
    }
}
