package oracle.dbtools.common.immutables;

import java.util.Arrays;
import java.util.Collections;

/**
 * Makes {@link ImmutableList}s.
 */
public final class Lists {

    /**
     * The one instance; the constructor is private, so no other exists.
     */
    static final Lists INSTANCE = new Lists();

    private Lists() {
    }

    /**
     * @return an empty list
     */
    public <T> ImmutableList<T> empty() {
        return new ImmutableList<>(Collections.emptyList());
    }

    /**
     * @return a builder of a list
     */
    public <T> ImmutableList.Builder<T> builder() {
        return new ImmutableList.Builder<>();
    }

    /**
     * @param elements the elements
     * @return a list of the elements
     */
    @SafeVarargs
    public final <T> ImmutableList<T> list(final T... elements) {
        // Cloned so later writes to the caller's array do not show in the list. No arguments give
        // an empty list, and a null array throws NullPointerException.
        return new ImmutableList<>(Collections.unmodifiableList(Arrays.asList(elements.clone())));
    }
}
