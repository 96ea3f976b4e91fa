package oracle.dbtools.common.jdbc.datatype;

/**
 * The logical type of a parameter whose value the database generates, such as an identity column.
 */
public final class GeneratedIdentity {
    /**
     * Not instantiated; only the class itself is used, as a type.
     */
    private GeneratedIdentity() {
    }
}
