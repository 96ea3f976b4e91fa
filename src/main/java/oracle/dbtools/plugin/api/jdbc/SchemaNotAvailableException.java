package oracle.dbtools.plugin.api.jdbc;

import java.sql.SQLException;

/**
 * A schema could not be connected to.
 */
public class SchemaNotAvailableException extends SQLException {
    private static final long serialVersionUID = 1L;

    /**
     * @param schema the schema
     * @param reason why
     * @param cause the failure, may be null
     */
    public SchemaNotAvailableException(final String schema, final ConnectionNotAvailableReason reason, final Throwable cause) {
        // A null schema or reason is printed as "null" here rather than failing.
        super("Schema " + schema + " is not available: " + reason, cause);
    }
}
