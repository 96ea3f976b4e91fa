package oracle.dbtools.common.stmt;

/**
 * The type of a parameter that a statement binds but does not declare; its values are bound as the
 * type they have.
 */
public final class UnknownParameterType {
    /**
     * Never instantiated; only the class object is used, as a marker.
     */
    private UnknownParameterType() {
    }
}
