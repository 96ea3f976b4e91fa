package oracle.dbtools.common.util;

import java.util.concurrent.Callable;

import oracle.dbtools.common.UnrecoverableException;

/**
 * Loads a value once, on first use, even when several threads ask for it at the same time. A
 * load that fails is tried again on the next use.
 *
 * @param <T> the type of the value
 */
public class AtomicLoader<T> {

    private final Callable<T> loader;
    /**
     * Written only after value is set, and volatile, so a thread that sees true without taking the
     * lock also sees the loaded value.
     */
    private volatile boolean loaded;
    private T value;

    public AtomicLoader(final Callable<T> loader) {
        this.loader = loader;
    }

    /**
     * @return the value, loaded on first use
     * @throws UnrecoverableException when loading fails with a checked exception; an unchecked
     *                                exception is thrown as is
     */
    public T get() {
        if (!loaded) {
            synchronized (this) {
                if (!loaded) {
                    try {
                        value = loader.call();
                    } catch (Exception e) {
                        // loaded is still false here, so the next get runs the loader again.
                        throw UnrecoverableException.unrecoverable(e);
                    }
                    loaded = true;
                }
            }
        }
        return value;
    }
}
