/*
 * Stand-in for the SQL command-line tool's parser of MySQL scripts: statements end with ";"; "#"
 * and "--" start comments, `...` quotes names; there are no PL/SQL blocks, "/" lines or commands of
 * the tool itself (see ScriptParser).
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.Reader;

public class MySQLScriptParser extends ScriptParser {

    public MySQLScriptParser(Reader reader) {
        super(reader, true);
    }
}
