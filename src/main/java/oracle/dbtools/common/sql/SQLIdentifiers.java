package oracle.dbtools.common.sql;

/**
 * Rules for SQL identifiers.
 */
public final class SQLIdentifiers {

    private SQLIdentifiers() {
    }

    /**
     * What an identifier must be, beyond its syntax.
     */
    public static final class IdentifierPolicy {
        /**
         * Holds no state, so one instance serves every caller.
         */
        private static final IdentifierPolicy MINIMAL = new IdentifierPolicy();

        private IdentifierPolicy() {
        }

        /**
         * @return the policy that checks the syntax of identifiers only
         */
        public static IdentifierPolicy minimalPolicy() {
            return MINIMAL;
        }
    }
}
