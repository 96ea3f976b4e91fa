/*
 * Stand-in for the SQL command-line tool's SQLCommand: the commands a script is made of (see
 * ISQLCommand), with the kinds the script runner tells apart.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.util.List;
import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;

public class SQLCommand implements ISQLCommand {

    /** The kind of a command. */
    public enum StmtType {
        /** A SQL statement. */
        G_C_SQL,
        /** A PL/SQL block or a CREATE of a stored program, ended by a "/" line. */
        G_C_PLSQL,
        /** A command of the tool itself (SET, PROMPT, VARIABLE, DESCRIBE, ...). */
        G_C_SQLPLUS,
        /** A JDBC call escape, "{call ...}" or "{? = call ...}". */
        G_C_JDBC
    }

    /** The sub-kind: the statement's leading keyword. */
    public enum StmtSubType {
        G_S_SELECT, G_S_INSERT, G_S_UPDATE, G_S_DELETE, G_S_MERGE, G_S_CREATE, G_S_ALTER, G_S_DROP,
        G_S_TRUNCATE, G_S_COMMIT, G_S_ROLLBACK, G_S_BEGIN, G_S_DECLARE, G_S_EXECUTE, G_S_DESCRIBE, G_S_EXPLAIN,
        G_S_SET, G_S_OTHER
    }

    /** What running the command gives. */
    public enum StmtResultType {
        G_R_QUERY, G_R_DML, G_R_NONE
    }

    private StmtType stmtType;
    private final StmtSubType stmtSubType;
    private StmtResultType resultsType;
    private final boolean executable;
    private final Restricted.Level restrictedLevel;
    private String sql = "";
    private String sqlOrig = "";
    private String withTerminator = "";
    private String modifiedSql = "";
    private int startLine;
    private List<String> batchStatements;

    public SQLCommand(StmtType stmtType, StmtSubType stmtSubType, StmtResultType resultsType, boolean executable,
            Restricted.Level restrictedLevel) {
        this.stmtType = stmtType;
        this.stmtSubType = stmtSubType;
        this.resultsType = resultsType;
        this.executable = executable;
        this.restrictedLevel = restrictedLevel;
    }

    /** Sets the text of a parsed command. */
    void setText(String sql, String withTerminator, int startLine) {
        this.sql = sql;
        this.sqlOrig = sql;
        this.modifiedSql = sql;
        this.withTerminator = withTerminator;
        this.startLine = startLine;
    }

    @Override
    public StmtType getStmtType() {
        return stmtType;
    }

    @Override
    public void setStmtType(StmtType type) {
        this.stmtType = type;
    }

    @Override
    public StmtSubType getStmtSubType() {
        return stmtSubType;
    }

    @Override
    public StmtResultType getResultsType() {
        return resultsType;
    }

    @Override
    public void setResultsType(StmtResultType type) {
        this.resultsType = type;
    }

    @Override
    public Restricted.Level getRestrictedLevel() {
        return restrictedLevel;
    }

    @Override
    public boolean getExecutable() {
        return executable;
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public String getSQLOrig() {
        return sqlOrig;
    }

    @Override
    public void setSQLOrig(String sql) {
        this.sqlOrig = sql;
    }

    @Override
    public String getSQLOrigWithOrigTerminator() {
        return withTerminator;
    }

    @Override
    public String getModifiedSQL() {
        return modifiedSql;
    }

    @Override
    public void setModifiedSQL(String sql) {
        this.modifiedSql = sql;
    }

    @Override
    public String getLoweredTrimmedSQL() {
        return modifiedSql == null ? null : modifiedSql.trim().toLowerCase(Locale.ROOT);
    }

    @Override
    public String getLoweredTrimmedNoWhitespaceSQL() {
        return modifiedSql == null ? null : modifiedSql.replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
    }

    @Override
    public int getStartLine() {
        return startLine;
    }

    @Override
    public String getReadableType() {
        return stmtSubType.name().substring(4).toLowerCase(Locale.ROOT);
    }

    @Override
    public List<String> getBatchStatements() {
        return batchStatements;
    }

    @Override
    public void setBatchStatements(List<String> statements) {
        this.batchStatements = statements == null ? null : List.copyOf(statements);
    }

    @Override
    public String toString() {
        return stmtType + "/" + stmtSubType + ": " + modifiedSql;
    }
}
