package oracle.dbtools.common.immutables;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

/**
 * A list that cannot be changed; {@link #modify()} gives a builder of a changed copy.
 *
 * @param <T> the type of the elements
 */
public final class ImmutableList<T> extends AbstractList<T> implements RandomAccess {

    private final List<T> elements;

    /**
     * The list is kept as given, not copied, so it must be one nobody changes; build passes a
     * fresh unmodifiable copy.
     */
    ImmutableList(final List<T> elements) {
        this.elements = elements;
    }

    @Override
    public T get(final int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }

    /**
     * @return a builder holding the elements of this list
     */
    public Builder<T> modify() {
        // The builder gets its own copy, so changing it leaves this list as it is.
        return new Builder<T>().add(this);
    }

    /**
     * Builds an {@link ImmutableList}.
     *
     * @param <T> the type of the elements
     */
    public static final class Builder<T> {
        private final List<T> elements = new ArrayList<>();

        Builder() {
        }

        /**
         * @param element an element to append
         * @return this builder
         */
        public Builder<T> add(final T element) {
            // Null elements are accepted.
            elements.add(element);
            return this;
        }

        /**
         * @param elements elements to append, may be null
         * @return this builder
         */
        public Builder<T> add(final Iterable<? extends T> elements) {
            if (elements != null) {
                for (final T element : elements) {
                    this.elements.add(element);
                }
            }
            return this;
        }

        /**
         * @return the list
         */
        public ImmutableList<T> build() {
            // Copies so that later adds to the builder do not show in lists already built; the
            // builder can be reused.
            return new ImmutableList<>(Collections.unmodifiableList(new ArrayList<>(elements)));
        }
    }
}
