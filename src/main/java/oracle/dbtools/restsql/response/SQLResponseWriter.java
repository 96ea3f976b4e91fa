package oracle.dbtools.restsql.response;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.rest.script.model.SQLCmd;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.SQLResult;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.restsql.runner.SQLExecutor;

/**
 * Writes the response of a script as {@link SQLExecutor} runs it: called at the start and end of
 * the script, of each process and of each command.
 */
public interface SQLResponseWriter {
    /**
     * @return where the script runner prints the output of the commands
     * @throws IOException when the response cannot be written
     */
    OutputStream getOut() throws IOException;

    /**
     * Called once before any process runs. executeScript calls endScript only when no step threw,
     * so an implementation cannot count on it to release what it opened here.
     */
    void startScript(Script script) throws IOException;

    void endScript(Script script) throws IOException;

    void startSQLProcess() throws IOException;

    void endSQLProcess() throws IOException;

    void startSQLCmd(SQLCmd sqlcmd, SQLRequest sqlRequest, SQLProcess sqlProcess, ScriptRunnerContext scriptContext,
            SQLExecutor.ExecutionType executionType) throws IOException;

    /**
     * Called for every command, including a failed one, whose error arrives in result rather than
     * being thrown.
     */
    void endSQLCmd(SQLCmd sqlCmd, SQLResult result, SQLRequest sqlRequest, ScriptRunnerContext scriptContext,
            HttpServletRequest httpRequest, SQLExecutor.ExecutionType executionType) throws IOException;
}
