/*
 * Stand-in for the SQL command-line tool's command registry: the runner keeps no command state per
 * connection beyond the data types of the connection, which clearCaches releases.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;

import oracle.dbtools.raptor.datatypes.DataTypeFactory;

public final class CommandRegistry {

    private CommandRegistry() {
    }

    public static void clearCaches(Connection connection, ScriptRunnerContext context) {
        DataTypeFactory.getLocalInstance().release(connection);
    }
}
