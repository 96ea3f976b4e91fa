package oracle.dbtools.common.util;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * An iterator that maps each source value to any number (none, one or many) of target values. A
 * subclass implements {@link #process(Object)}, which calls {@link #add(Object)} for each target
 * value of a source value. Source values are processed only as far as the targets are asked for.
 *
 * @param <S> the type of the source values
 * @param <T> the type of the target values
 */
public abstract class M2NIterator<S, T> implements Iterator<T> {

    /**
     * Read lazily: a source value is taken only when no target value is waiting.
     */
    private final Iterator<S> source;
    /**
     * ArrayDeque rejects null elements, so add() must filter nulls before they reach here.
     */
    private final Queue<T> pending = new ArrayDeque<>();

    protected M2NIterator(final Iterator<S> source) {
        this.source = source;
    }

    /**
     * Map a source value: call {@link #add(Object)} for each of its target values.
     *
     * @param item the source value
     */
    protected abstract void process(S item);

    /**
     * @param item a target value to yield; nulls are skipped
     */
    protected void add(final T item) {
        if (item != null) {
            pending.add(item);
        }
    }

    @Override
    public boolean hasNext() {
        // Loops because process() may add nothing for a source value; stops at the first value
        // that yields a target or at the end of the source.
        while (pending.isEmpty() && source.hasNext()) {
            process(source.next());
        }
        return !pending.isEmpty();
    }

    @Override
    public T next() {
        // Calls hasNext() itself, so next() works even when the caller never asked hasNext().
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return pending.remove();
    }
}
