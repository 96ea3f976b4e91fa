package oracle.dbtools.graphql.engine;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

/**
 * A pool of at most {@code size} objects, each created when it is first needed. A borrower waits
 * while every object is lent.
 *
 * @param <T> the type of the objects
 */
public abstract class ObjectPool<T> {

    private final Semaphore available;
    /**
     * Holds only idle objects. It is a concurrent queue because returns add to it without any
     * lock.
     */
    private final Queue<T> idle = new ConcurrentLinkedQueue<>();

    protected ObjectPool(final int size) {
        // Permits cap how many objects are out at once, and fairness serves waiting borrowers in
        // arrival order. A size of 0 makes every borrow wait indefinitely.
        this.available = new Semaphore(size, true);
    }

    /**
     * @return a new object for the pool
     */
    protected abstract T createObject();

    /**
     * @return an idle object, or a new one while the pool has fewer than its size
     * @throws InterruptedException the wait for an object was interrupted
     */
    public T borrowObject() throws InterruptedException {
        // The permit is taken before an object, so objects are created only while fewer than size
        // are out.
        available.acquire();
        try {
            final T object = idle.poll();
            return object == null ? createObject() : object;
        } catch (final RuntimeException | Error e) {
            available.release();
            throw e;
        }
    }

    /**
     * @param object a borrowed object; null (nothing was borrowed) is ignored
     */
    public void returnObject(final T object) {
        if (object != null) {
            // The object is queued before the permit is released, so a woken borrower finds it
            // instead of creating a new one.
            idle.offer(object);
            available.release();
        }
    }
}
