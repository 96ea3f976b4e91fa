package oracle.dbtools.rest.script.model.substitution;

/**
 * The type of a substitution parameter whose value is a password (declared as {@code Password} in
 * XML resource modules).
 */
public final class Password {
    /**
     * No instances are made; the class serves only as a type.
     */
    private Password() {
    }
}
