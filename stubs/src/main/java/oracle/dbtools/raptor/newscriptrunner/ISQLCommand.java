/*
 * Stand-in for the SQL command-line tool's ISQLCommand: one command of a script, as ScriptParser
 * splits it out: its kind (SQL, PL/SQL, SQL*Plus-style command, JDBC escape), sub-kind, the kind of
 * result it gives, its text (as written, and as modified by substitution and bind renaming) and
 * the line it starts on (0 based).
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;

public interface ISQLCommand {

    SQLCommand.StmtType getStmtType();

    void setStmtType(SQLCommand.StmtType type);

    SQLCommand.StmtSubType getStmtSubType();

    SQLCommand.StmtResultType getResultsType();

    void setResultsType(SQLCommand.StmtResultType type);

    Restricted.Level getRestrictedLevel();

    boolean getExecutable();

    /** The command's text without its terminator. */
    String getSql();

    String getSQLOrig();

    void setSQLOrig(String sql);

    /** The command's text with its terminator (";" or a "/" line) as written. */
    String getSQLOrigWithOrigTerminator();

    /** The text that runs: the command's text after substitution and other changes. */
    String getModifiedSQL();

    void setModifiedSQL(String sql);

    String getLoweredTrimmedSQL();

    String getLoweredTrimmedNoWhitespaceSQL();

    int getStartLine();

    /** A short name of the command's kind: the sub-kind in lower case, e.g. "select" or "begin". */
    String getReadableType();

    List<String> getBatchStatements();

    void setBatchStatements(List<String> statements);
}
