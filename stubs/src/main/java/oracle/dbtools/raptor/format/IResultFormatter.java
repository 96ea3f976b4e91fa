/*
 * Stand-in for the SQL command-line tool's export formatter interface: writes the rows of a data
 * provider in one file format.
 */
package oracle.dbtools.raptor.format;

import java.io.IOException;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public interface IResultFormatter {

    /** The file extension of the format, e.g. "csv". */
    String getExt();

    /** The media type of the format, e.g. "text/csv". */
    String getMimeType();

    void setDataProvider(ResultSetFormatterWrapper provider);

    void setScriptContext(ScriptRunnerContext context);

    /** Writes the rows; returns how many were written. */
    int print() throws IOException;
}
