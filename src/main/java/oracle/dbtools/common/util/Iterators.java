package oracle.dbtools.common.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Utilities over {@link Iterator}s.
 */
public final class Iterators {

    private Iterators() {
    }

    /**
     * @return an iterator that yields nothing
     */
    public static <T> Iterator<T> empty() {
        return Collections.emptyIterator();
    }

    /**
     * @param values an iterator
     * @return an enumeration of the values the iterator yields
     */
    public static <T> Enumeration<T> enumeration(final Iterator<T> values) {
        // This is a view, not a copy: reading the enumeration advances the iterator.
        return new Enumeration<T>() {
            @Override
            public boolean hasMoreElements() {
                return values.hasNext();
            }

            @Override
            public T nextElement() {
                return values.next();
            }
        };
    }

    /**
     * @param values   an iterator
     * @param selector chooses the values to keep
     * @return an iterator of the values the selector accepts
     */
    public static <T> Iterator<T> select(final Iterator<T> values, final Selector<? super T> selector) {
        // Removal is not supported; the default remove throws.
        return new Iterator<T>() {
            private T next;
            private boolean ready;

            @Override
            public boolean hasNext() {
                // Values are pulled until one is accepted. A selector answer of false or null
                // drops the value. Repeated calls do not skip values, because ready holds the one
                // found.
                while (!ready && values.hasNext()) {
                    final T value = values.next();
                    if (Boolean.TRUE.equals(selector.apply(value))) {
                        next = value;
                        ready = true;
                    }
                }
                return ready;
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // Cleared so the next hasNext fetches a new value and the returned one is no
                // longer held.
                ready = false;
                final T value = next;
                next = null;
                return value;
            }
        };
    }
}
