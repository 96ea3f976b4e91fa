/*
 * Stand-in for the SQL command-line tool's script runner: runs one command of a script over JDBC
 * in a ScriptRunnerContext and prints what it gives to the output stream.
 *  - SQL: queries print their rows (db.ResultSetFormatter, in the context's "sqlformat"), then
 *    "N rows selected."; DML prints "N rows inserted/updated/deleted/merged." and sets the context's
 *    DML result; other statements print "<Kind> completed.".
 *  - PL/SQL and JDBC calls run as calls; OUT/INOUT bind variables get their values back.
 *  - A batch (getBatchStatements) runs each statement once a row of the context's batch values.
 *  - Commands of the tool: SET name value (a context property), SHOW, PROMPT, VARIABLE, PRINT,
 *    DEFINE, UNDEFINE, EXECUTE, DESCRIBE, EXIT/QUIT; layout commands (COLUMN, TTITLE, ...) are
 *    accepted and change nothing; others fail.
 * ":name" binds take the context's bind variables; "&name" substitution applies when it is on. A
 * failure prints "Error at line N: message" and sets the context property "sqldev.error". In a
 * context restricted to R4_ABORT_SCRIPT, commands of that level are refused (see
 * ScriptRunnerContext) and end the script.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.db.ResultSetFormatter;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Token;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.ValueType;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.dbtools.raptor.query.Bind;

/**
 * run does nothing once the context has exited, refuses restricted commands before any
 * substitution, and then sends each command down one JDBC path, where positional turns ":name"
 * binds into positional parameters that are filled from the context's bind variables.
 */
public class ScriptRunner {
    private static final Set<String> LAYOUT_COMMANDS = Set.of("clear", "column", "col", "ttitle", "btitle", "break",
            "compute", "timing", "whenever", "pause", "alias", "history");
    private static final Map<String, String> PAST = Map.of("create", "created", "alter", "altered", "drop",
            "dropped", "truncate", "truncated", "rename", "renamed", "comment", "commented");
    private static final Set<String> OBJECT_QUALIFIERS = Set.of("or", "replace", "global", "private", "temporary",
            "unique", "bitmap", "public", "force", "noforce", "editionable", "noneditionable", "if", "not", "exists",
            "materialized");
    private static final Set<String> NUMERIC_TYPES = Set.of("NUMBER", "BINARY_DOUBLE", "BINARY_FLOAT", "INTEGER",
            "FLOAT");

    private final Connection connection;
    private final OutputStream stream;
    private final ScriptRunnerContext context;

    public ScriptRunner(Connection connection, OutputStream out, ScriptRunnerContext context) {
        this.connection = connection;
        this.stream = out;
        this.context = context;
    }

    public void run(ISQLCommand command) {
        if (context.getExited()) {
            return;
        }
        PrintWriter out = new PrintWriter(new OutputStreamWriter(stream, ScriptRunnerContext.getOutputEncoding()));
        try {
            if (context.getRestrictedLevel() != Restricted.Level.NONE
                    && command.getRestrictedLevel() != Restricted.Level.NONE) {
                refuse(command, out);
                return;
            }
            if (context.isSubstitutionOn()) {
                new Substitution(context).replaceSubstitution(command);
            }
            switch (command.getStmtType()) {
            case G_C_SQLPLUS:
                toolCommand(command, out);
                break;
            case G_C_PLSQL:
            case G_C_JDBC:
                call(command.getModifiedSQL());
                out.println(command.getStmtType() == SQLCommand.StmtType.G_C_JDBC ? "Call completed."
                        : "PL/SQL procedure successfully completed.");
                break;
            default:
                if (command.getBatchStatements() != null) {
                    batch(command.getBatchStatements());
                } else {
                    sql(command, out);
                }
            }
        } catch (SQLException | Substitution.SubstitutionException | RuntimeException e) {
            context.putProperty("sqldev.error", Boolean.TRUE);
            out.println("Error at line " + (command.getStartLine() + 1) + ": " + e.getMessage());
        } finally {
            out.flush();
        }
    }

    private void refuse(ISQLCommand command, PrintWriter out) {
        String name = command.getSql().trim().split("\\s+")[0];
        String message = "Command " + name + " is not allowed in this environment.";
        context.putProperty("script.runner.restricted", Boolean.TRUE);
        context.putProperty("script.runner.restricted.message", message);
        out.println(message);
        if (command.getRestrictedLevel() == Restricted.Level.R4_ABORT_SCRIPT) {
            context.setExited(true);
        }
    }

    /** The statement's text with ":name" binds as "?"; their upper-case names go to names. */
    private static String positional(String sql, List<String> names) {
        List<LexerToken> tokens = LexerToken.parse(sql);
        StringBuilder out = new StringBuilder();
        int copied = 0;
        for (int i = 0; i + 1 < tokens.size(); i++) {
            LexerToken colon = tokens.get(i);
            LexerToken name = tokens.get(i + 1);
            boolean afterColon = i > 0 && tokens.get(i - 1).end == colon.begin && ":".equals(tokens.get(i - 1).content);
            if (":".equals(colon.content) && colon.end == name.begin && !afterColon
                    && (name.type == Token.IDENTIFIER || name.type == Token.DIGITS)) {
                out.append(sql, copied, colon.begin).append('?');
                names.add(name.content.toUpperCase(Locale.ROOT));
                copied = name.end;
                i++;
            }
        }
        return out.append(sql.substring(copied)).toString();
    }

    private void setBind(PreparedStatement statement, int index, String name) throws SQLException {
        Bind bind = context.getVarMap().get(name);
        if (bind == null) {
            throw new SQLException("Bind variable \"" + name + "\" not declared.");
        }
        DataValue value = bind.getDataValue();
        if (value != null && !value.isNull()) {
            statement.setObject(index, value.getTypedValue(ValueType.JDBC));
        } else if (bind.getValue() == null || value != null) {
            statement.setNull(index, Types.VARCHAR);
        } else if (bind.getType() != null && NUMERIC_TYPES.contains(bind.getType().toUpperCase(Locale.ROOT))) {
            statement.setBigDecimal(index, new BigDecimal(bind.getValue().trim()));
        } else {
            statement.setString(index, bind.getValue());
        }
    }

    private void sql(ISQLCommand command, PrintWriter out) throws SQLException {
        List<String> names = new ArrayList<>();
        String sql = positional(command.getModifiedSQL(), names);
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < names.size(); i++) {
                setBind(statement, i + 1, names.get(i));
            }
            if (statement.execute()) {
                try (ResultSet rs = statement.getResultSet()) {
                    int rows = new ResultSetFormatter(context.getProperty("sqlformat")).print(rs, out);
                    out.println();
                    out.println(rows == 1 ? "1 row selected." : rows + " rows selected.");
                }
                return;
            }
            int count = statement.getUpdateCount();
            SQLCommand.StmtSubType sub = command.getStmtSubType();
            switch (sub) {
            case G_S_INSERT:
            case G_S_UPDATE:
            case G_S_DELETE:
            case G_S_MERGE:
                context.setDMLResult(new int[] { count });
                String verb = sub.name().substring(4).toLowerCase(Locale.ROOT);
                out.println((count == 1 ? "1 row " : count + " rows ") + verb + (verb.endsWith("e") ? "d." : "ed."));
                break;
            case G_S_COMMIT:
                out.println("Commit complete.");
                break;
            case G_S_ROLLBACK:
                out.println("Rollback complete.");
                break;
            default:
                out.println(completion(command.getModifiedSQL()));
            }
        }
    }

    /** "Table created.", "Index dropped.", "Grant succeeded." and the like. */
    private static String completion(String sql) {
        String[] words = sql.trim().toLowerCase(Locale.ROOT).split("\\s+");
        String past = PAST.get(words[0]);
        if (past == null) {
            return capitalized(words[0]) + " succeeded.";
        }
        String kind = "statement";
        for (int i = 1; i < words.length; i++) {
            if (!OBJECT_QUALIFIERS.contains(words[i])) {
                kind = words[i];
                break;
            }
        }
        return capitalized(kind) + " " + past + ".";
    }

    private static String capitalized(String word) {
        return word.isEmpty() ? word : word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1);
    }

    private void call(String text) throws SQLException {
        List<String> names = new ArrayList<>();
        String sql = positional(text, names);
        try (CallableStatement statement = connection.prepareCall(sql)) {
            for (int i = 0; i < names.size(); i++) {
                Bind bind = context.getVarMap().get(names.get(i));
                if (bind != null && bind.getMode() != Bind.Mode.OUT) {
                    setBind(statement, i + 1, names.get(i));
                }
                if (bind != null && bind.getMode() != Bind.Mode.IN) {
                    statement.registerOutParameter(i + 1, Types.VARCHAR);
                } else if (bind == null) {
                    throw new SQLException("Bind variable \"" + names.get(i) + "\" not declared.");
                }
            }
            statement.execute();
            for (int i = 0; i < names.size(); i++) {
                Bind bind = context.getVarMap().get(names.get(i));
                if (bind.getMode() != Bind.Mode.IN) {
                    context.getVarMap().put(bind.getName(), new Bind(bind.getName(), bind.getType(), null,
                            statement.getString(i + 1), null, bind.getMode()));
                }
            }
        }
    }

    private void batch(List<String> statements) throws SQLException {
        Map<String, List<DataValue>> values = context.getBatchVarMap();
        List<Integer> counts = new ArrayList<>();
        for (String text : statements) {
            List<String> names = new ArrayList<>();
            String sql = positional(text, names);
            if (names.isEmpty() || values == null) {
                try (Statement statement = connection.createStatement()) {
                    counts.add(statement.executeUpdate(sql));
                }
                continue;
            }
            List<List<DataValue>> columns = new ArrayList<>();
            for (String name : names) {
                List<DataValue> column = values.get(name);
                for (Map.Entry<String, List<DataValue>> e : values.entrySet()) {
                    column = column == null && e.getKey().equalsIgnoreCase(name) ? e.getValue() : column;
                }
                if (column == null) {
                    throw new SQLException("Bind variable \"" + name + "\" has no batch values.");
                }
                columns.add(column);
            }
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int row = 0; row < columns.get(0).size(); row++) {
                    for (int i = 0; i < columns.size(); i++) {
                        DataValue value = columns.get(i).get(row);
                        if (value == null || value.isNull()) {
                            statement.setNull(i + 1, Types.VARCHAR);
                        } else {
                            statement.setObject(i + 1, value.getTypedValue(ValueType.JDBC));
                        }
                    }
                    statement.addBatch();
                }
                for (int count : statement.executeBatch()) {
                    counts.add(count);
                }
            }
        }
        context.setDMLResult(counts.stream().mapToInt(Integer::intValue).toArray());
    }

    private void toolCommand(ISQLCommand command, PrintWriter out) throws SQLException {
        String text = command.getModifiedSQL().trim();
        String[] words = text.split("\\s+", 2);
        String name = words[0].toLowerCase(Locale.ROOT);
        String rest = words.length > 1 ? words[1].trim() : "";
        switch (name) {
        case "set": {
            String[] setting = rest.split("\\s+", 2);
            context.putProperty(setting[0].toLowerCase(Locale.ROOT), setting.length > 1 ? setting[1] : "");
            break;
        }
        case "show":
        case "sho":
            if ("user".equalsIgnoreCase(rest)) {
                out.println("USER is \"" + connection.getMetaData().getUserName() + "\"");
            } else {
                out.println(rest + " " + context.getProperty(rest.toLowerCase(Locale.ROOT)));
            }
            break;
        case "prompt":
        case "pro":
            out.println(rest);
            break;
        case "variable":
        case "var":
            variable(rest, out);
            break;
        case "print":
            for (Bind bind : context.getVarMap().values()) {
                // A name that matches no declared bind variable prints nothing and raises no
                // error, while the tool reports that the bind variable is not declared.
                if (rest.isEmpty() || bind.getName().equalsIgnoreCase(rest.replaceFirst("^:", ""))) {
                    out.println(bind.getName());
                    out.println("-".repeat(Math.max(bind.getName().length(), 1)));
                    out.println(bind.getValue() == null ? "" : bind.getValue());
                    out.println();
                }
            }
            break;
        case "define":
        case "def":
            if (rest.isEmpty()) {
                context.getMap().forEach((k, v) -> out.println("DEFINE " + k + " = \"" + v + "\""));
            } else {
                String[] pair = rest.split("\\s*=\\s*|\\s+", 2);
                context.getMap().put(pair[0].toUpperCase(Locale.ROOT),
                        pair.length > 1 ? pair[1].replaceAll("^\"|\"$|^'|'$", "") : "");
            }
            break;
        case "undefine":
        case "undef":
            for (String var : rest.split("\\s+")) {
                context.getMap().remove(var.toUpperCase(Locale.ROOT));
            }
            break;
        case "exec":
        case "execute":
            call("BEGIN " + rest + (rest.endsWith(";") ? "" : ";") + " END;");
            out.println("PL/SQL procedure successfully completed.");
            break;
        case "desc":
        case "describe":
            describe(rest, out);
            break;
        case "exit":
        case "quit":
            // Only the context's exited flag is set: nothing is committed and the connection stays
            // open, whereas the tool by default commits and disconnects on EXIT.
            context.setExited(true);
            break;
        default:
            if (!LAYOUT_COMMANDS.contains(name)) {
                throw new SQLException("Command not supported: " + words[0]);
            }
        }
    }

    private void variable(String declaration, PrintWriter out) {
        if (declaration.isEmpty()) {
            context.getVarMap().values().forEach(b -> out.println("variable " + b.getName() + " " + b.getType()));
            return;
        }
        String[] parts = declaration.split("\\s*=\\s*", 2);
        String[] nameType = parts[0].trim().split("\\s+", 2);
        String bindName = nameType[0].toUpperCase(Locale.ROOT);
        // A declaration with a name and no type redeclares that variable as VARCHAR2 with no
        // value, while the tool shows the definition of the existing variable instead.
        String type = nameType.length > 1 ? nameType[1].toUpperCase(Locale.ROOT) : "VARCHAR2";
        String value = parts.length > 1 ? parts[1].trim().replaceAll("^'|'$", "") : null;
        context.getVarMap().put(bindName, new Bind(bindName, type, null, value, null, Bind.Mode.INOUT));
    }

    private void describe(String object, PrintWriter out) throws SQLException {
        String[] parts = object.replace("\"", "").split("\\.");
        String table = parts[parts.length - 1];
        String schema = parts.length > 1 ? parts[0] : connection.getSchema();
        List<String[]> rows = new ArrayList<>();
        // getColumns lists only the columns of tables and views, so describing a procedure,
        // function or package ends in "does not exist", whereas the tool describes their
        // arguments.
        for (String candidate : new String[] { table, table.toUpperCase(Locale.ROOT) }) {
            try (ResultSet rs = connection.getMetaData().getColumns(null,
                    parts.length > 1 ? schema.toUpperCase(Locale.ROOT) : schema, candidate, null)) {
                while (rs.next()) {
                    int size = rs.getInt("COLUMN_SIZE");
                    String type = rs.getString("TYPE_NAME");
                    rows.add(new String[] { rs.getString("COLUMN_NAME"),
                            rs.getInt("NULLABLE") == ResultSetMetaData.columnNoNulls ? "NOT NULL" : "",
                            type + (size > 0 && !type.contains("(") ? "(" + size + ")" : "") });
                }
            }
            if (!rows.isEmpty()) {
                break;
            }
        }
        if (rows.isEmpty()) {
            throw new SQLException("Object " + object + " does not exist.");
        }
        int width = Math.max(4, rows.stream().mapToInt(r -> r[0].length()).max().orElse(4));
        out.println(String.format("%-" + width + "s %-8s %s", "Name", "Null?", "Type"));
        out.println("-".repeat(width) + " -------- " + "-".repeat(20));
        for (String[] row : rows) {
            out.println(String.format("%-" + width + "s %-8s %s", row[0], row[1], row[2]).stripTrailing());
        }
    }
}
