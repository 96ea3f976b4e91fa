/*
 * Stand-in for the SQL command-line tool's data-type library: the state shared by the binds of one
 * statement. The stand-in's binds (BindingStrategy) are handed their statement and need no
 * connection, so the context keeps nothing.
 */
package oracle.dbtools.raptor.datatypes;

import java.sql.Statement;

public class BindContext<S extends Statement> {

    /** The statement the binds are for; each bind is handed it again, so it is not kept. */
    public void setStatement(S statement) {
        // nothing kept
    }

    /** Ends the binds of the statement; the stand-in's binds hold no resources of their own. */
    public void close() {
        // nothing held
    }
}
