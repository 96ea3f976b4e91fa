package oracle.dbtools.dispatch;

/**
 * A matching score of a kind of resource; scores of a stronger kind are greater.
 */
public abstract class DispatchScoreBase implements DispatchScore {
    private final DispatchableResourceType type;

    protected DispatchScoreBase(final DispatchableResourceType type) {
        this.type = type;
    }

    /**
     * The kind of resource
     * @return the kind
     */
    public DispatchableResourceType type() {
        return type;
    }

    @Override
    public boolean isMatch() {
        return true;
    }

    @Override
    public int compareTo(final DispatchScore o) {
        // Any non-matching score ranks below a match. isMatch() is always true here, so this
        // returns 1.
        if (!o.isMatch()) {
            return isMatch() ? 1 : 0;
        }
        // Only the resource type decides the order, by enum declaration order. For example,
        // BUILT_IN_RESOURCE beats USER_ENABLED_RESOURCE.
        if (o instanceof DispatchScoreBase) {
            return type.compareTo(((DispatchScoreBase) o).type);
        }
        // A matching score of another kind compares as equal, so neither wins over the other.
        return 0;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // This also compares the class, so two subclasses with the same type compare as 0 yet are
        // not equal.
        return obj != null && getClass() == obj.getClass() && type == ((DispatchScoreBase) obj).type;
    }

    @Override
    public int hashCode() {
        return type == null ? 0 : type.hashCode();
    }
}
