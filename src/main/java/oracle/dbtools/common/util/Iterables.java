package oracle.dbtools.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Utilities over {@link Iterable}s.
 */
public final class Iterables {

    private Iterables() {
    }

    /**
     * Add every value to a collection.
     *
     * @param target the collection to add to
     * @param values the values to add, may be null
     * @return {@code target}
     */
    public static <T, C extends Collection<T>> C add(final C target, final Iterable<? extends T> values) {
        // Null adds nothing. The target itself is changed, so it must accept adds.
        if (values != null) {
            for (final T value : values) {
                target.add(value);
            }
        }
        return target;
    }

    /**
     * @param values the values, may be null
     * @return the distinct values, in the order first seen
     */
    public static <T> Set<T> asSet(final Iterable<? extends T> values) {
        return add(new LinkedHashSet<T>(), values);
    }

    /**
     * @return an iterable that yields nothing
     */
    public static <T> Iterable<T> empty() {
        // Shared and immutable.
        return Collections.emptyList();
    }

    /**
     * @param a the first values
     * @param b the second values
     * @return true when both yield equal values in the same order (or both are null)
     */
    public static boolean equals(final Iterable<?> a, final Iterable<?> b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        final Iterator<?> i = a.iterator();
        final Iterator<?> j = b.iterator();
        // The loop stops at the shorter input, and the final check makes a prefix unequal, e.g.
        // [1, 2] and [1, 2, 3] give false.
        while (i.hasNext() && j.hasNext()) {
            if (!Objects.equals(i.next(), j.next())) {
                return false;
            }
        }
        return !i.hasNext() && !j.hasNext();
    }

    /**
     * @param values the values, may be null
     * @return the first value, or null when there is none
     */
    public static <T> T first(final Iterable<T> values) {
        if (values == null) {
            return null;
        }
        final Iterator<T> i = values.iterator();
        // Null also comes back when the first value is itself null, so the result cannot tell that
        // case from empty input.
        return i.hasNext() ? i.next() : null;
    }

    /**
     * @param values the values, may be null
     * @return an iterable over the values; empty when {@code values} is null
     */
    @SafeVarargs
    public static <T> Iterable<T> iterable(final T... values) {
        if (values == null) {
            return Collections.emptyList();
        }
        // The list is backed by the array: later changes to the array show through, but the list
        // cannot be used to change it.
        return Collections.unmodifiableList(java.util.Arrays.asList(values));
    }

    /**
     * @param values an iterator
     * @return an iterable over the values the iterator yields; it can be iterated once
     */
    public static <T> Iterable<T> iterable(final Iterator<T> values) {
        // Every call to iterator returns this same iterator, so a second loop only sees what the
        // first one left.
        return () -> values;
    }

    /**
     * @param values    the values, may be null
     * @param separator the text put between two values
     * @return the values as text, joined with the separator
     */
    public static String join(final Iterable<?> values, final String separator) {
        final StringBuilder b = new StringBuilder();
        if (values != null) {
            for (final Object value : values) {
                // This tests the text built so far, so after values that print as empty text no
                // separator is added, e.g. "" and "a" joined with "," give "a".
                if (b.length() > 0) {
                    b.append(separator);
                }
                b.append(value);
            }
        }
        return b.toString();
    }

    /**
     * @param values the values, may be null
     * @return the values in reverse order
     */
    public static <T> Iterable<T> reverse(final Iterable<T> values) {
        // A new list is built, so the input is left unchanged. Null gives an empty list.
        final List<T> list = add(new ArrayList<T>(), values);
        Collections.reverse(list);
        return list;
    }

    /**
     * @param values the values, may be null
     * @return how many values there are
     */
    public static int size(final Iterable<?> values) {
        if (values == null) {
            return 0;
        }
        // A collection reports its size directly. Any other iterable is walked, which uses up a
        // single-use iterable such as one from iterable(Iterator).
        if (values instanceof Collection) {
            return ((Collection<?>) values).size();
        }
        int size = 0;
        for (final Iterator<?> i = values.iterator(); i.hasNext(); i.next()) {
            ++size;
        }
        return size;
    }

    /**
     * @param values the values
     * @return the values after the first one
     */
    public static <T> Iterable<T> subsequent(final Iterable<T> values) {
        return () -> {
            // A fresh iterator is made for each loop with its first value skipped, so an input of
            // zero or one values yields nothing.
            final Iterator<T> i = values.iterator();
            if (i.hasNext()) {
                i.next();
            }
            return i;
        };
    }
}
