package oracle.dbtools.common.util;

import java.util.Objects;

/**
 * Two values.
 *
 * @param <A> the type of the first value
 * @param <B> the type of the second value
 */
public class Pair<A, B> {

    private final A first;
    private final B second;

    public Pair(final A first, final B second) {
        this.first = first;
        this.second = second;
    }

    /**
     * @return a pair of the two values
     */
    public static <A, B> Pair<A, B> pair(final A first, final B second) {
        return new Pair<>(first, second);
    }

    /**
     * @return the first value
     */
    public A first() {
        return first;
    }

    /**
     * @return the second value
     */
    public B second() {
        return second;
    }

    @Override
    public boolean equals(final Object obj) {
        // Uses instanceof, so a subclass with equal values equals a plain Pair. Either value may
        // be null.
        if (!(obj instanceof Pair)) {
            return false;
        }
        final Pair<?, ?> other = (Pair<?, ?>) obj;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        // Built from the same two values as equals(), so equal pairs hash alike.
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        // E.g. pair("a", 1) prints as "(a, 1)".
        return "(" + first + ", " + second + ")";
    }
}
