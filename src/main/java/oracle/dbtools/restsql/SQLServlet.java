/*
 * Serves the REST-enabled SQL endpoint at /_/sql. GET returns database metadata and environment
 * details as JSON. POST reads a script from an SQL-text or JSON body, checks it, runs it through
 * SQLExecutor and writes the results as JSON. service refuses both methods unless
 * restEnabledSql.active is true. Wherever a DeepSecConfigurationException surfaces, whether from
 * the connection, the recognizers or a MySQL check, it is turned into the same error response
 * through DeepSecConfigurationErrors.
 */
package oracle.dbtools.restsql;

import jakarta.inject.Inject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.jdbc.DeepSecConfigurationException;
import oracle.dbtools.common.jdbc.JDBCConnections;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Accepts;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.IScriptParser;
import oracle.dbtools.raptor.newscriptrunner.MySQLScriptParser;
import oracle.dbtools.rest.script.InputRecognizer;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.restsql.input.JSONRecognizer;
import oracle.dbtools.restsql.input.TextRecognizer;
import oracle.dbtools.restsql.response.JSONSQLWriter;
import oracle.dbtools.restsql.response.SQLResponseWriter;
import oracle.dbtools.restsql.runner.SQLExecutor;

@Dispatches(@PathTemplate(value = "/_/sql", transport = TransportPolicy.SECURE))
@Provides
@Accepts({"application/sql", "application/json"})
public class SQLServlet extends HttpServlet {

    public static final TranslatableMessage ERROR_CONTENT_TYPE_NOT_ACCEPTED = new TranslatableMessage(
            "ContentTypeNotAccepted");
    private static final String JSON_CONTENT_TYPE = ContentTypes.JSON.mediaType();
    private static final long serialVersionUID = -3850591690081091221L;
    private static final String SQL_CONTENT_TYPE = ContentTypes.SQL.mediaType();
    // These are leading words refused on MySQL connections. Matching is by whole leading word,
    // done in validateMySqlStatement.
    private static final String[] MYSQL_CLIENT_COMMANDS = { "help", "quit", "status", "js", "py", "sql", "connect",
            "reconnect", "disconnect", "source", "warnings", "nowarnings", "history", "rehash", "option", "watch",
            "edit", "pager", "nopager", "system" };
    // This bundle is shared with every recognizer, writer and executor built here. Its connection,
    // configuration and log are the only state the servlet keeps.
    private final SQLDependencies sqlDeps;

    @Inject
    SQLServlet(SQLDependencies sqlDeps) {
        this.sqlDeps = sqlDeps;
    }

    @RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.ResourceModules")
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            // The content type is set before anything is written to the output stream, so it still
            // reaches the response headers.
            resp.setContentType(JSON_CONTENT_TYPE);
            // A DeepSecConfigurationException raised while the connection or its metadata is used
            // is caught below and becomes the configuration error response.
            DatabaseMetaData metadata = this.sqlDeps.conn.getMetaData();

            JSONStreams jsonStreams = new JSONStreamsProvider();
            JSONWriter jsonWriter = jsonStreams.jsonWriter(resp.getOutputStream());
            // The body has the form {database_product_name, database_product_version,
            // database_major_version, database_minor_version, env:{defaultTimeZone, ordsVersion}}.
            jsonWriter.startObject();
            jsonWriter.property("database_product_name", metadata.getDatabaseProductName());
            jsonWriter.property("database_product_version", metadata.getDatabaseProductVersion());

            jsonWriter.propertyName("database_major_version");
            jsonWriter.value(metadata.getDatabaseMajorVersion());
            jsonWriter.propertyName("database_minor_version");
            jsonWriter.value(metadata.getDatabaseMinorVersion());

            // Publish the default time zone
            jsonWriter.propertyName("env");
            jsonWriter.startObject();
            jsonWriter.propertyName("defaultTimeZone");
            jsonWriter.value(TimeZone.getDefault().getID());
            jsonWriter.propertyName("ordsVersion");
            jsonWriter.value(Version.INSTANCE.getVersion());
            jsonWriter.endObject();

            jsonWriter.endObject();
            jsonWriter.flush();
        } catch (DeepSecConfigurationException e) {
            throw DeepSecConfigurationErrors.toResponse(e);
        } catch (SQLException e) {
            // Any other database failure is reported as service unavailable, with no reasons
            // attached.
            throw new ServiceUnavailableException(e, new Reason[0]);
        }
    }

    @RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.ResourceModules")
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // This check must run before executePOST, because executePOST calls startsWith on the
        // content type and would fail on a request without one.
        validateRequest(req);
        resp.getWriter();
        this.sqlDeps.log.fine("restsql POST requested with contentType=" + req.getContentType());
        executePOST(req, resp);
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The check runs on every request, before the method dispatch, so neither doGet nor doPost
        // runs while the service is off.
        boolean active = isActive();
        if (!active) {
            this.sqlDeps.log.warning("restsql service not active");
            throw new SQLServletDisabledException();
        }
        super.service(req, resp);
    }

    private boolean isActive() {
        // A missing setting falls back to "false", so the endpoint stays disabled unless it is
        // configured as active.
        return (Boolean) PrimitiveTypes.valueOf(
                this.sqlDeps.conf.get("restEnabledSql.active", "false"), Boolean.class);
    }

    private void executePOST(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
        Script script = null;
        InputRecognizer inputRecognizer = null;

        // The reader is closed when parsing ends, so the whole script is read before execution
        // starts.
        try(BufferedReader requestBody = httpRequest.getReader()) {
          String contentType = httpRequest.getContentType();
          // The match is by prefix, so "application/json; charset=UTF-8" counts as JSON. Every
          // other content type, including application/sql, is parsed as plain text.
          if (contentType.startsWith(JSON_CONTENT_TYPE)) {
              // The export servlet builds this recognizer with true as its last argument; this one
              // passes false.
              inputRecognizer = new JSONRecognizer(requestBody, this.sqlDeps, httpRequest, false);
          } else {
              inputRecognizer = new TextRecognizer(requestBody, this.sqlDeps);
          }
          script = inputRecognizer.getScript();
        } catch (Throwable t) {
            // Any failure while parsing is checked first for a configuration problem in its cause
            // chain. Anything else is reported as a script parse error.
            DeepSecConfigurationException configurationFailure = DeepSecConfigurationErrors.find(t);
            if (configurationFailure != null) {
                throw DeepSecConfigurationErrors.toResponse(configurationFailure);
            }
            throw new SQLServletParseScriptException(t);
        }

        // Validation runs on the parsed script before any response header or body is written.
        validateScript(httpRequest.getContentType(), script);

        httpResponse.setContentType(JSON_CONTENT_TYPE);

        SQLResponseWriter writer = new JSONSQLWriter(httpRequest, httpResponse, this.sqlDeps,
                script.getResponseFormat());
        SQLExecutor sqlExecutor = new SQLExecutor(this.sqlDeps);
        this.sqlDeps.log.finest("restsql attempt to execute script");
        sqlExecutor.executeScript(script, writer, httpRequest, httpResponse);
        this.sqlDeps.log.finest("restsql script executed");
    }

    private void validateRequest(HttpServletRequest req) throws BadRequestException {
        try {
            if (req.getReader() == null) {
                throw new SQLServletBadRequestException(SQLServletError.REQUEST_BODY_MISSING);
            }
        } catch (IOException ioe) {
            throw new SQLServletBadRequestException(SQLServletError.ERROR_READING_REQUEST_BODY, ioe);
        }

        if (req.getContentType() == null) {
            throw new SQLServletBadRequestException(SQLServletError.CONTENT_TYPE_MISSING);
        }

        req.getContentLength();
    }

    private void validateScript(String contentType, Script script) {
        if (contentType.startsWith(JSON_CONTENT_TYPE)) {
        }

        // For SQL-text bodies, a statement whose trimmed text starts with "{" is refused with
        // SQL_SCRIPT_STARTS_WITH_JSON. For example, a JSON payload sent as application/sql is
        // refused here.
        if (contentType.startsWith(SQL_CONTENT_TYPE)) {
            for (SQLProcess process : script) {
                for (SQLRequest request : process) {
                    for (String sql : request.getSQLs()) {
                        if (sql.trim().startsWith("{")) {
                            throw new SQLServletBadRequestException(SQLServletError.SQL_SCRIPT_STARTS_WITH_JSON);
                        }
                    }
                }
            }
        }

        try {
            // The MySQL checks run only when the connection reports MySQL.
            if (JDBCConnections.isMySQL(this.sqlDeps.conn)) {
                validateMySqlScript(script);
            }
        }
        catch (DeepSecConfigurationException e) {
            throw DeepSecConfigurationErrors.toResponse(e);
        }
        catch (SQLException e) {
            // If the database type can't be determined, the SQLException is only logged at fine
            // level and the script continues without the MySQL checks.
            this.sqlDeps.log.fine(e);
        }
    }

    private void validateMySqlScript(Script script) {
        for (SQLProcess process : script) {
            for (SQLRequest request : process) {
                for (String sql: request.getSQLs()) {
                    validateMySqlStatements(sql);
                }
            }
        }
    }
    
    // One SQL string can hold several statements. MySQLScriptParser splits it, and each
    // statement's original text is checked on its own.
    private void validateMySqlStatements(String sql) {
        if (sql == null) {
            throw new SQLServletParseScriptException(new IllegalArgumentException("SQL statement is null"));
        }
        
        try (StringReader sqlReader = new StringReader(sql)) {
            IScriptParser parser = new MySQLScriptParser(sqlReader);
            ISQLCommand sqlCommand = null;          
            
            while ((sqlCommand = parser.next()) != null) {
                validateMySqlStatement(sqlCommand.getSQLOrig());
            }  
        }
        catch (IOException e) {
            // A read failure while splitting is reported as a script parse error, the same way a
            // null statement is.
            throw new SQLServletParseScriptException(e);
        }
    }
    
    private void validateMySqlStatement(String sql) {
        // The statement is trimmed and lowercased first, so "  QUIT" matches "quit".
        String sqlLowercase = sql.trim().toLowerCase();

        for (String forbiddenMySQLClientCommand: MYSQL_CLIENT_COMMANDS) {
            if (sqlLowercase.startsWith(forbiddenMySQLClientCommand)) {
                // A bare command such as "quit" is refused outright.
                if (sqlLowercase.equals(forbiddenMySQLClientCommand)) {
                    throw new SQLServletForbiddenCommandException(forbiddenMySQLClientCommand);
                }

                // Otherwise the command must be followed by ";" or a space. For example, "quit;"
                // and "source x.sql" are refused, while "helper_table" passes: it starts with
                // "help", but the next character is "_".
                if (sqlLowercase.length() > forbiddenMySQLClientCommand.length() && 
                    (sqlLowercase.startsWith(forbiddenMySQLClientCommand + ";") || 
                     sqlLowercase.startsWith(forbiddenMySQLClientCommand + " "))) {
                    throw new SQLServletForbiddenCommandException(forbiddenMySQLClientCommand);
                }
            }
        }
    }
}
