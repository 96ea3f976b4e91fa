/*
 * Stand-in for the SQL command-line tool's ScriptRunnerContext: the state a script runs in: the
 * connection, where output goes (a BufferedOutputStream given by the caller, wrapped as
 * JSONWrapBufferedOutputStream when JSON output is on), bind variables (name to Bind), substitution
 * variables (name to text) and whether substitution is on, batch bind values, the row counts of the
 * last DML, whether the script has exited, the restriction level, and named properties. The runner
 * sets the property "sqldev.error" to TRUE when a command fails, and "script.runner.restricted"
 * (TRUE) with "script.runner.restricted.message" when a restricted command is refused.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.dbtools.raptor.query.Bind;

public class ScriptRunnerContext {
    private static volatile Charset outputEncoding = Charset.defaultCharset();

    private final Map<String, Object> properties = new ConcurrentHashMap<>();
    private final Map<String, Bind> varMap = new HashMap<>();
    private final Map<String, String> substitutionMap = new HashMap<>();
    private Map<String, List<DataValue>> batchVarMap;
    private Connection currentConnection;
    private BufferedOutputStream outputStream;
    private BufferedOutputStream jsonOutputStream;
    private boolean jsonOutput;
    private boolean substitutionOn;
    private boolean exited;
    private int[] dmlResult;
    private Restricted.Level restrictedLevel = Restricted.Level.NONE;

    /** The character set the runner writes its output in, for every context. */
    public static void setOutputEncoding(String encoding) {
        outputEncoding = Charset.forName(encoding);
    }

    public static Charset getOutputEncoding() {
        return outputEncoding;
    }

    public Connection getCurrentConnection() {
        return currentConnection;
    }

    public void setCurrentConnection(Connection connection) {
        this.currentConnection = connection;
    }

    public void setOutputStreamWrapper(BufferedOutputStream out) {
        this.outputStream = out;
        this.jsonOutputStream = null;
    }

    /** Where the runner writes: the given stream, JSON-wrapped when JSON output is on. */
    public synchronized BufferedOutputStream getOutputStream() {
        if (outputStream == null) {
            outputStream = new BufferedOutputStream(new ByteArrayOutputStream());
        }
        if (!jsonOutput) {
            return outputStream;
        }
        if (jsonOutputStream == null) {
            jsonOutputStream = new JSONWrapBufferedOutputStream(outputStream, outputEncoding);
        }
        return jsonOutputStream;
    }

    public void setJSONOutput(boolean jsonOutput) {
        this.jsonOutput = jsonOutput;
    }

    public void setSubstitutionOn(boolean on) {
        this.substitutionOn = on;
    }

    public boolean isSubstitutionOn() {
        return substitutionOn;
    }

    /** Bind variables by upper-case name. */
    public Map<String, Bind> getVarMap() {
        return varMap;
    }

    /** Substitution variables by upper-case name. */
    public Map<String, String> getMap() {
        return substitutionMap;
    }

    public void setBatchVarMap(Map<String, List<DataValue>> batchVarMap) {
        this.batchVarMap = batchVarMap;
    }

    public Map<String, List<DataValue>> getBatchVarMap() {
        return batchVarMap;
    }

    public void setDMLResult(int[] counts) {
        this.dmlResult = counts;
    }

    public int[] getDMLResult() {
        return dmlResult;
    }

    public boolean getExited() {
        return exited;
    }

    public void setExited(boolean exited) {
        this.exited = exited;
    }

    public Restricted.Level getRestrictedLevel() {
        return restrictedLevel;
    }

    /** Commands above this level are refused (see Restricted). */
    public void setRestrictedLevel(Restricted.Level level) {
        this.restrictedLevel = level;
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(String name) {
        return (T) properties.get(name);
    }

    /** Sets a property; null removes it. */
    public void putProperty(String name, Object value) {
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    /** Ends the context: flushes its output and forgets its variables. */
    public void closeContext() throws IOException {
        if (outputStream != null) {
            getOutputStream().flush();
        }
        varMap.clear();
        substitutionMap.clear();
        batchVarMap = null;
    }
}
