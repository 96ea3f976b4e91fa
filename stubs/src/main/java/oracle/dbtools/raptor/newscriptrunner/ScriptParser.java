/*
 * Stand-in for the SQL command-line tool's script parser: splits a script into commands.
 *  - SQL statements end with ";" (outside literals and comments) or with a line holding only "/".
 *  - PL/SQL blocks (DECLARE, BEGIN) and CREATE [OR REPLACE] of a FUNCTION, PROCEDURE, PACKAGE,
 *    TRIGGER, TYPE, LIBRARY or JAVA source end with a line holding only "/" (or the end of the
 *    script); their own ";" stay in the text.
 *  - Commands of the tool itself (SET, PROMPT, VARIABLE, PRINT, DEFINE, EXECUTE, DESCRIBE, EXIT,
 *    HOST, @file, ...) take one line (a trailing "-" continues it), with an optional ";".
 *  - "{call ...}" is a JDBC escape command.
 * Blank lines, comments and REM lines between commands are skipped.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtResultType;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtSubType;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand.StmtType;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;

public class ScriptParser implements IScriptParser {
    private static final Pattern PLSQL = Pattern.compile("(?is)^(declare|begin)\\b.*|^create\\s+(or\\s+replace\\s+)?"
            + "((editionable|noneditionable|editioning)\\s+)?(function|procedure|package|trigger|type|library|java)\\b.*");
    private static final Set<String> TOOL_COMMANDS = Set.of("set", "show", "sho", "prompt", "pro", "variable", "var",
            "print", "define", "def", "undefine", "undef", "exec", "execute", "desc", "describe", "exit", "quit",
            "spool", "host", "connect", "conn", "disconnect", "disc", "start", "clear", "column", "col", "ttitle",
            "btitle", "break", "compute", "whenever", "accept", "pause", "save", "get", "edit", "ed", "store",
            "timing", "password", "alias", "history", "info", "information");
    private static final Set<String> RESTRICTED = Set.of("host", "spool", "start", "save", "get", "edit", "ed",
            "store", "connect", "conn", "disconnect", "disc", "password", "@", "@@", "!", "$");
    private static final Pattern FIRST_WORD = Pattern.compile("^(@@|@|!|\\$|[A-Za-z_][A-Za-z0-9_$#]*)");

    private final Reader reader;
    private final boolean mysql;
    private String text;
    private int pos;

    public ScriptParser(Reader reader) {
        this(reader, false);
    }

    protected ScriptParser(Reader reader, boolean mysql) {
        this.reader = reader;
        this.mysql = mysql;
    }

    @Override
    public ISQLCommand next() throws IOException {
        if (text == null) {
            StringWriter all = new StringWriter();
            reader.transferTo(all);
            text = all.toString().replace("\r\n", "\n");
        }
        skipSpaceAndComments();
        if (pos >= text.length()) {
            return null;
        }
        int start = pos;
        String rest = text.substring(start);
        Matcher m = FIRST_WORD.matcher(rest);
        String word = m.find() ? m.group(1).toLowerCase(Locale.ROOT) : "";
        if (rest.startsWith("{")) {
            int close = rest.indexOf('}');
            int end = close < 0 ? text.length() : start + close + 1;
            String sql = text.substring(start, end);
            if (end < text.length() && text.charAt(end) == ';') {
                end++;
            }
            return command(StmtType.G_C_JDBC, StmtSubType.G_S_EXECUTE, StmtResultType.G_R_NONE, Restricted.Level.NONE,
                    sql, text.substring(start, end), start, end);
        }
        if (!mysql && (TOOL_COMMANDS.contains(word) || RESTRICTED.contains(word))
                && !rest.toLowerCase(Locale.ROOT).matches("(?s)^set\\s+(transaction|role|constraints?)\\b.*")) {
            int end = start;
            while (true) {
                int eol = text.indexOf('\n', end);
                eol = eol < 0 ? text.length() : eol;
                boolean continued = text.substring(end, eol).trim().endsWith("-");
                end = eol;
                if (!continued || end >= text.length()) {
                    break;
                }
                end++;
            }
            String line = text.substring(start, end).trim();
            String sql = line.endsWith(";") ? line.substring(0, line.length() - 1).trim() : line;
            sql = sql.replaceAll("\\s*-\\n", " ");
            StmtSubType sub = subType(word);
            return command(StmtType.G_C_SQLPLUS, sub, StmtResultType.G_R_NONE,
                    RESTRICTED.contains(word) ? Restricted.Level.R4_ABORT_SCRIPT : Restricted.Level.NONE, sql, line,
                    start, end);
        }
        if (!mysql && PLSQL.matcher(rest).matches()) {
            int slash = slashLine(start);
            int end = slash < 0 ? text.length() : slash;
            String sql = text.substring(start, end).trim();
            int after = slash < 0 ? text.length() : lineEnd(slash);
            return command(StmtType.G_C_PLSQL, subType(word), StmtResultType.G_R_NONE, Restricted.Level.NONE, sql,
                    text.substring(start, after).trim(), start, after);
        }
        int end = statementEnd(start);
        String sql;
        String withTerminator;
        if (end < text.length() && text.charAt(end) == ';') {
            sql = text.substring(start, end).trim();
            withTerminator = text.substring(start, end + 1).trim();
            end++;
        } else if (end < text.length()) {
            sql = text.substring(start, end).trim();
            end = lineEnd(end);
            withTerminator = text.substring(start, end).trim();
        } else {
            sql = text.substring(start).trim();
            withTerminator = sql;
        }
        StmtSubType sub = subType(word);
        StmtResultType result = sub == StmtSubType.G_S_SELECT ? StmtResultType.G_R_QUERY
                : sub == StmtSubType.G_S_INSERT || sub == StmtSubType.G_S_UPDATE || sub == StmtSubType.G_S_DELETE
                        || sub == StmtSubType.G_S_MERGE ? StmtResultType.G_R_DML : StmtResultType.G_R_NONE;
        return command(StmtType.G_C_SQL, sub, result, Restricted.Level.NONE, sql, withTerminator, start, end);
    }

    private ISQLCommand command(StmtType type, StmtSubType sub, StmtResultType result, Restricted.Level level,
            String sql, String withTerminator, int start, int end) {
        SQLCommand command = new SQLCommand(type, sub, result, true, level);
        command.setText(sql, withTerminator, lineOf(start));
        pos = end;
        return command;
    }

    private static StmtSubType subType(String word) {
        switch (word) {
        case "select":
        case "with":
        case "values":
        case "table":
        case "show":
            return StmtSubType.G_S_SELECT;
        case "insert":
            return StmtSubType.G_S_INSERT;
        case "update":
            return StmtSubType.G_S_UPDATE;
        case "delete":
            return StmtSubType.G_S_DELETE;
        case "merge":
            return StmtSubType.G_S_MERGE;
        case "create":
            return StmtSubType.G_S_CREATE;
        case "alter":
            return StmtSubType.G_S_ALTER;
        case "drop":
            return StmtSubType.G_S_DROP;
        case "truncate":
            return StmtSubType.G_S_TRUNCATE;
        case "commit":
            return StmtSubType.G_S_COMMIT;
        case "rollback":
            return StmtSubType.G_S_ROLLBACK;
        case "begin":
            return StmtSubType.G_S_BEGIN;
        case "declare":
            return StmtSubType.G_S_DECLARE;
        case "exec":
        case "execute":
        case "call":
            return StmtSubType.G_S_EXECUTE;
        case "desc":
        case "describe":
            return StmtSubType.G_S_DESCRIBE;
        case "explain":
            return StmtSubType.G_S_EXPLAIN;
        case "set":
            return StmtSubType.G_S_SET;
        default:
            return StmtSubType.G_S_OTHER;
        }
    }

    private void skipSpaceAndComments() {
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (Character.isWhitespace(c)) {
                pos++;
            } else if (text.startsWith("--", pos) || (mysql && c == '#')
                    || (!mysql && atLineStart(pos) && text.substring(pos).matches("(?is)^rem(ark)?\\b.*"))) {
                pos = lineEnd(pos);
            } else if (text.startsWith("/*", pos)) {
                int close = text.indexOf("*/", pos + 2);
                pos = close < 0 ? text.length() : close + 2;
            } else if (!mysql && c == '/' && atLineStart(pos) && text.substring(pos, lineEnd(pos)).trim().equals("/")) {
                pos = lineEnd(pos);
            } else {
                return;
            }
        }
    }

    /** The offset of the ";" or of the "/" line that ends the SQL statement starting at start. */
    private int statementEnd(int start) {
        int i = start;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            // Oracle's alternative-quoted literals such as q'[...]' get no special handling in
            // this stub, so a single quote inside one, as in q'[it's; ok]', ends the literal early
            // and the ";" after it ends the statement. The SQL command-line tool reads such a
            // literal whole.
            if (c == '\'' || c == '"' || (mysql && c == '`')) {
                int close = text.indexOf(c, i + 1);
                while (close >= 0 && close + 1 < n && text.charAt(close + 1) == c && c != '`') {
                    close = text.indexOf(c, close + 2);
                }
                i = close < 0 ? n : close + 1;
            } else if (text.startsWith("--", i) || (mysql && c == '#')) {
                i = lineEnd(i);
            } else if (text.startsWith("/*", i)) {
                int close = text.indexOf("*/", i + 2);
                i = close < 0 ? n : close + 2;
            } else if (c == ';') {
                return i;
            } else if (!mysql && c == '/' && atLineStart(i) && text.substring(i, lineEnd(i)).trim().equals("/")) {
                return i;
            } else {
                i++;
            }
        }
        return n;
    }

    /** The offset of the next line after start that holds only "/", or -1. */
    private int slashLine(int start) {
        int i = lineEnd(start);
        while (i < text.length()) {
            int end = lineEnd(i);
            if (text.substring(i, end).trim().equals("/")) {
                return i;
            }
            i = end;
        }
        return -1;
    }

    private boolean atLineStart(int i) {
        int j = i - 1;
        while (j >= 0 && (text.charAt(j) == ' ' || text.charAt(j) == '\t')) {
            j--;
        }
        return j < 0 || text.charAt(j) == '\n';
    }

    /** The offset just after the end of the line holding i. */
    private int lineEnd(int i) {
        int eol = text.indexOf('\n', i);
        return eol < 0 ? text.length() : eol + 1;
    }

    private int lineOf(int offset) {
        int line = 0;
        for (int i = 0; i < offset && i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }
}
