/*
 * Serves /_/sql/export. A form-encoded POST carries a JSON script in its "data" parameter. The
 * export options of the script's first request choose and configure a formatter from
 * FormatRegistry. The response then gets that formatter's MIME type and an attachment filename,
 * and SQLExecutor streams the results through ExportSQLWriter into the response output stream.
 * service refuses all methods unless restEnabledSql.active is true, the same setting the SQL
 * endpoint uses.
 */
package oracle.dbtools.restsql.export;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.jdbc.DeepSecConfigurationException;
import oracle.dbtools.common.jdbc.JDBCConnections;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Accepts;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;
import oracle.dbtools.raptor.format.FormatRegistry;
import oracle.dbtools.raptor.format.IResultFormatter;
import oracle.dbtools.raptor.format.ResultsFormatter;
import oracle.dbtools.rest.script.InputRecognizer;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.ExportDetails;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.restsql.DeepSecConfigurationErrors;
import oracle.dbtools.restsql.SQLMessages;
import oracle.dbtools.restsql.input.JSONRecognizer;
import oracle.dbtools.restsql.input.TextRecognizer;
import oracle.dbtools.restsql.response.ExportSQLWriter;
import oracle.dbtools.restsql.response.SQLResponseWriter;
import oracle.dbtools.restsql.runner.SQLExecutor;
import oracle.dbtools.restsql.util.StringUtil;
import oracle.dbtools.restsql.util.VersionUtil;

@Dispatches(@PathTemplate(value = "/_/sql/export", transport = TransportPolicy.SECURE))
@Provides
@Accepts({"application/x-www-form-urlencoded"})
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.Authenticated")
public class SQLExportServlet extends HttpServlet {

	public static final TranslatableMessage ERROR_CONTENT_TYPE_NOT_ACCEPTED = new TranslatableMessage("ContentTypeNotAccepted");
	private static final TranslatableMessage BAD_REQUEST = new TranslatableMessage("BadRequest");
	private static final String REQUEST = "request";
  private static final long serialVersionUID = -3850591690081091221L;
  // This shared bundle supplies the connection, configuration and log to the recognizers, the
  // writer and the executor.
  private final SQLDependencies sqlDeps;
  private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";
  private static final String POST_REQUEST_CONTENT_TYPE_SQL = "application/sql";
  // The message arguments are the setting key, "defaults" and the product name from VersionUtil.
  private static final TranslatableMessage ERROR_SERVICE_DISABLED = new TranslatableMessage(SQLMessages.class,
      "DisabledServletNotAvailable", "",
      new Object[] { "restEnabledSql.active", "defaults", VersionUtil.getVersion().getProductName() });
  
  @Inject
  SQLExportServlet( SQLDependencies sqlDeps) {
    this.sqlDeps = sqlDeps;
  }
  
  @Override
  protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    boolean active = isActive();
    if (!active) {
      this.sqlDeps.log.warning("rest sql export service not active");
      // Unlike the SQL endpoint, a disabled export is reported as service unavailable, with a
      // reason explaining how to enable it.
      throw new ServiceUnavailableException(new Reason[] { Reason.reason("request", ERROR_SERVICE_DISABLED) });
    }
    super.service(req, resp);
  }

  private boolean isActive() {
    // A missing setting counts as "false", so exports are off unless they are configured as
    // active.
    return (Boolean) PrimitiveTypes.valueOf( sqlDeps.conf.get("restEnabledSql.active", "false"), Boolean.class);
  }
  
  @RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.ResourceModules")
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    
    // The content-type check assumes a non-null content type, so a request without one throws a
    // NullPointerException. The export is written to the output stream, so the writer is not taken.
    // based on header select the correct input/output stream
    if( req.getContentType().startsWith(FORM_CONTENT_TYPE) ) {
      sqlDeps.log.finest("restsql POST requested with contentType=" + req.getContentType());
      executePOST(req, resp);
    } else {
      sqlDeps.log.warning("rest sql export POST requested with wrong content type "+req.getContentType());
      // Any content type other than form-encoded is refused before parsing, with the content-type
      // reason.
      throw new ServiceUnavailableException(new Reason[] { Reason.reason("request", ERROR_CONTENT_TYPE_NOT_ACCEPTED) });    
    }

  }
  
  
  private void executePOST(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException,
      ServletException {

    Script script = null;
    InputRecognizer inputRecognizer = null;
    
    try {
      // For JSON and form content types, the script comes from the "data" request parameter, not
      // from the body. Only application/sql reads the body as text.
      if (httpRequest.getContentType().startsWith(ContentTypes.JSON.mediaType()) ||
    		  httpRequest.getContentType().startsWith(FORM_CONTENT_TYPE)) {
        inputRecognizer = new JSONRecognizer(StringUtil.toBufferedReader(httpRequest
                .getParameter("data")), sqlDeps, httpRequest, true);
      } else if (httpRequest.getContentType().startsWith(POST_REQUEST_CONTENT_TYPE_SQL)) {
        inputRecognizer = new TextRecognizer(httpRequest.getReader(), sqlDeps);
      } else {
        sqlDeps.log.warning("rest sql export POST requested with wrong content type "+httpRequest.getContentType());
        // This refusal is thrown inside the try, so the catch below receives it as well and
        // rethrows it as a bad request.
        throw new ServiceUnavailableException(new Reason[] { Reason.reason("request", ERROR_CONTENT_TYPE_NOT_ACCEPTED) });    
      }

      script = inputRecognizer.getScript();

    } catch (Throwable t) {
      // Anything thrown while a recognizer is chosen or the script is parsed becomes a bad
      // request, unless a configuration failure appears in its cause chain.
      DeepSecConfigurationException configurationFailure = DeepSecConfigurationErrors.find(t);
      if ( configurationFailure != null) {
        throw DeepSecConfigurationErrors.toResponse(configurationFailure);
      } else {
        throw new BadRequestException(t, new Reason[] { Reason.reason(REQUEST, BAD_REQUEST) });
      }
    }

    // A DeepSecConfigurationException raised while the database type is checked becomes the
    // configuration error response; other SQLExceptions are only logged.
    validateDatabase();

    // The formatter is built first, so its MIME type and file extension are known when the headers
    // are set. The headers are set before the executor writes any body bytes.
    IResultFormatter formatter = getFormatter(script, httpResponse);
    httpResponse.setContentType(formatter.getMimeType());
    // For example, a formatter whose extension is "csv" produces the filename export.csv.
    httpResponse.setHeader("Content-Disposition", "attachment; filename=export." + formatter.getExt());

    // Results reach the response only through the formatter, which already holds the response
    // output stream.
    SQLResponseWriter writer = new ExportSQLWriter(formatter, sqlDeps);
    SQLExecutor sqlExecutor = new SQLExecutor(sqlDeps);

    sqlDeps.log.finest("restsql attempt to execute script");
    sqlExecutor.executeScript(script, writer, httpRequest, httpResponse);
    sqlDeps.log.finest("restsql script executed");
  }


  private void validateDatabase() {
    try {
      if (JDBCConnections.isMySQL(this.sqlDeps.conn)) {
      }
    } catch (DeepSecConfigurationException e) {
      throw DeepSecConfigurationErrors.toResponse(e);
    } catch (SQLException e) {
      this.sqlDeps.log.fine(e);
    }
  }

  @SuppressWarnings("unchecked")
  private IResultFormatter getFormatter(Script script, HttpServletResponse resp) throws ServletException, IOException {
    // Only the first request of the first process supplies the export options. If the script or
    // that process is empty, next() throws NoSuchElementException.
    SQLProcess p = script.iterator().next();
    SQLRequest r = p.iterator().next();
    ExportDetails exportDetails = r.getExportDetails();

    ResultsFormatter formatter = null;
    try {
      // A failed registry lookup, or a formatter that is not a ResultsFormatter, is reported as a
      // ServletException naming the requested format.
      formatter = (ResultsFormatter) FormatRegistry.getFormatter(exportDetails.format());
    } catch (Exception e) {
      throw new ServletException("formatter not found for " + exportDetails.format());
    }

    // The export is started before any option is set, and all options are in place before
    // validateOptions checks them.
    formatter.startExport();
    formatter.isHeader(exportDetails.header());
    formatter.setDelimiter(exportDetails.delimiter());
    formatter.setEnclosureLeft(exportDetails.leftEnclosure());
    formatter.setEnclosureRight(exportDetails.rightEnclosure());
    formatter.isSeparateDataFile(exportDetails.separateDataFile());

    formatter.setEncode(exportDetails.encoding());
    formatter.isDeployCloud(exportDetails.isDeployCloud());
    formatter.setLineTerminator(exportDetails.lineTerminator());
    formatter.setOutputStream(resp.getOutputStream());
    formatter.setTableName(exportDetails.tableName());

    // Query, data-name and commit options are applied only when the formatter reports support for
    // them, so formatters without that support leave these values untouched.
    if (formatter.isQuerySupported()) {
      formatter.setQueryName(exportDetails.queryName());
      formatter.isQuerySaved(exportDetails.isQuerySaved());
    }

    if (formatter.isDataNameSupported()) {
      formatter.setDataName(exportDetails.dataName());
    }

    if (formatter.isCommitSupported()) {
      formatter.isCommit(exportDetails.isInsertCommit());
      formatter.setCommitRows(exportDetails.rowInterval());
    }

    // Uncompressed output goes to the output stream as well: a response gives its writer or its
    // output stream, not both.
    if (!exportDetails.isCompressed()) {
      formatter.setOutputStream(resp.getOutputStream());
    }

    int formatterAction = formatter.validateOptions();

    // Any nonzero result from validateOptions counts as invalid options. Only a result of 0
    // returns the configured formatter.
    if (formatterAction != 0) {
      throw new ServletException("formatter options not valid");
    }
    return formatter;
  }

}
