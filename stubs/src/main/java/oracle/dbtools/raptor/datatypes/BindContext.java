/*
 * Stand-in for the SQL command-line tool's data-type library: the state shared by the binds of one
 * statement: the statement and the provider of the connection to bind through.
 */
package oracle.dbtools.raptor.datatypes;

import java.sql.Connection;
import java.sql.Statement;

public class BindContext<S extends Statement> {
    private final DataTypeConnectionProvider connectionProvider;
    private S statement;

    public BindContext(DataTypeConnectionProvider connectionProvider) {
        this.connectionProvider = connectionProvider;
    }

    public void setStatement(S statement) {
        this.statement = statement;
    }

    public S getStatement() {
        return statement;
    }

    /** The connection to bind through; fails when the provider has none. */
    public Connection getConnection() {
        Connection connection = connectionProvider == null ? null : connectionProvider.getDataTypeConnection();
        if (connection == null) {
            throw new DataTypeConnectionException("No connection to bind through");
        }
        return connection;
    }

    /** Ends the binds of the statement; the stand-in's binds hold no resources of their own. */
    public void close() {
        statement = null;
    }
}
