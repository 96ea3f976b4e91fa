package oracle.dbtools.common.stmt;

/**
 * Starts statements: queries, calls (PL/SQL blocks, DML) and statements passed to JDBC as they are
 * written; all bind their parameters by name.
 */
public interface Statements {
    /**
     * The statements service for code outside the container
     * @return the service
     */
    static Statements getInstance() {
        // Returns the same shared instance on every call, for callers that cannot have the service
        // injected.
        return StatementsProvider.INSTANCE;
    }

    Statement.Builder query();

    Statement.Builder call();

    Statement.Builder jdbc();
}
