package oracle.dbtools.common.functions;

/**
 * Whether a value could be had.
 */
public enum Validity {
    /** The value is valid */
    VALID,
    /** The value exists but is not valid */
    INVALID,
    /** There is no such value */
    NOT_PRESENT;

    /**
     * @return true unless the value is not present
     */
    public boolean isPresent() {
        // INVALID counts as present: the value exists even though it cannot be used.
        return this != NOT_PRESENT;
    }

    /**
     * @return true when the value is valid
     */
    public boolean isValid() {
        return this == VALID;
    }
}
