package oracle.dbtools.common.builder;

/**
 * Base of builders that make a changed copy of an immutable instance. The builder copies the
 * state of the existing instance when it is first modified; {@link #build()} returns the existing
 * instance unchanged when nothing was modified.
 *
 * @param <T> the type of the instances built
 * @param <S> the type of the mutable state of an instance
 */
public abstract class BuilderBase<T, S> {

    private final T existing;
    private S state;
    private int modifications;

    /**
     * @param existing the instance to start from
     */
    protected BuilderBase(final T existing) {
        this.existing = existing;
    }

    /**
     * @return the state being built, a copy of the existing instance's state made on first use
     */
    protected S state() {
        // The copy is made on first use, so state read or changed here never alters the existing
        // instance.
        if (state == null) {
            state = newState(existingState(existing));
        }
        return state;
    }

    /**
     * Record that the state was modified, so that {@link #build()} makes a new instance.
     */
    protected void modified() {
        // Subclasses must call this after each change; changes made through state() alone are
        // dropped by build.
        ++modifications;
    }

    /**
     * @return a new instance of the modified state, or the existing instance when nothing was
     *         modified
     */
    public T build() {
        // Returns the very same instance, so callers can tell by identity that nothing changed.
        if (modifications == 0) {
            return existing;
        }
        // state() copies here even if modified() was called without state() ever being used; e.g.
        // three changes give version "3".
        return newInstance(state(), Version.of(modifications));
    }

    /**
     * @param instance an instance
     * @return the state of the instance
     */
    protected abstract S existingState(T instance);

    /**
     * @param existing a state
     * @return a copy of the state that can be modified without changing {@code existing}
     */
    protected abstract S newState(S existing);

    /**
     * @param state   the modified state
     * @param version how many times it was modified
     * @return a new instance of the state
     */
    protected abstract T newInstance(S state, Version version);
}
