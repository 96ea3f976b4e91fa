package oracle.dbtools.apex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.google.common.io.CountingOutputStream;

import oracle.dbtools.apex.security.ValidatedProceduresCache;
import oracle.dbtools.apex.statistics.Statistics;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The state of one PL/SQL gateway request: the request and response, the gateway connection and
 * its web toolkit ({@link #getOWA()}), the parameters passed to the procedure, the gateway's
 * settings and the request's record in {@link Statistics}. Closing it ends that record.
 */
public class ModApexContext implements AutoCloseable {
  private final Log log;
  private final HttpServletRequest request;
  private final HttpServletResponse response;
  private final SecureConfiguration conf;
  private final ValidatedProceduresCache validatedProcedures;
  private final OWAProcedures owaProcedures;
  private final Connection conn;
  private final OWA owa;
  private final Statistics.Request record;
  private final Map<String, List<String>> parameters = new LinkedHashMap<>();
  private final Map<String, Long> timers = new LinkedHashMap<>();
  private final long created = System.nanoTime();
  private boolean closed;

  /**
   * @param log the log
   * @param servletContext the servlet context of the gateway
   * @param req the request
   * @param resp the response
   * @param conf the settings of the pool the request is mapped to
   * @param validatedProcedures the cache of procedure validations
   * @param owaProcedures the cache of procedure descriptions
   * @param conn the gateway connection
   * @throws UnsupportedEncodingException if the request's character encoding is not supported
   * @throws IOException if the request cannot be read
   */
  public ModApexContext(final Log log, final ServletContext servletContext, final HttpServletRequest req, final HttpServletResponse resp,
      final SecureConfiguration conf, final ValidatedProceduresCache validatedProcedures, final OWAProcedures owaProcedures,
      final Connection conn) throws UnsupportedEncodingException, IOException {
    this.log = log;
    this.request = req;
    this.response = resp;
    this.conf = conf;
    this.validatedProcedures = validatedProcedures;
    this.owaProcedures = owaProcedures;
    this.conn = conn;
    // This must run before getParameterMap below, because the servlet container decodes parameters
    // with the encoding in effect when they are first read.
    if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding(StandardCharsets.UTF_8.name());
    }
    // Parameters from the container come first; fields added later by FileUpload are appended to
    // these lists.
    for (final Map.Entry<String, String[]> parameter : req.getParameterMap().entrySet()) {
      for (final String value : parameter.getValue()) {
        addParameter(parameter.getKey(), value);
      }
    }
    this.owa = new OWA(this, conn);
    // The statistics record is started last, so a failure earlier in the constructor never leaves
    // an open record.
    this.record = Statistics.getInstance().startRequest();
  }

  /**
   * @return the web toolkit of the gateway connection
   */
  public OWA getOWA() {
    return owa;
  }

  /**
   * @return true once the request is over
   */
  public boolean isClosed() {
    return closed;
  }

  @Override
  public void close() {
    // Repeated calls neither log the timers again nor end the record twice.
    if (closed) {
      return;
    }
    closed = true;
    final long now = System.nanoTime();
    for (final Map.Entry<String, Long> timer : timers.entrySet()) {
      // Integer division truncates, so 2_500_000 ns logs as 2 ms. Each timer runs from its start
      // until close.
      debug(timer.getKey() + ": " + (now - timer.getValue()) / 1_000_000 + " ms");
    }
    record.end(request.getMethod() + " " + request.getRequestURI() + " " + (now - created) / 1_000_000 + " ms");
  }

  /**
   * Start timing a step of the request; its duration is logged when the request is over
   * @param name the step
   */
  public void startTimer(final String name) {
    timers.put(name, System.nanoTime());
  }

  /**
   * @return true if the gateway's steps are logged
   */
  public boolean isDebug() {
    return log.isLoggable(Level.FINE);
  }

  /**
   * Log a step of the gateway
   * @param message the step
   */
  public void debug(final String message) {
    log.fine(message);
  }

  /**
   * @return the procedure the request names, with its leading {@code !} when it asks for
   *         flexible parameter passing
   */
  public String getProcedureName() {
    final String path = UriRequest.uriRequest(request).getPathInfo();
    // "/!proc" gives "!proc"; a missing or empty path gives "".
    return path == null || path.isEmpty() ? "" : path.substring(1);
  }

  /**
   * Write the page of the procedure as the response body
   * @param results the page
   * @throws IOException if the response cannot be written
   */
  public void write(final OWAResults results) throws IOException {
    // The count covers the bytes actually sent, so for text pages it is the size after encoding.
    final CountingOutputStream out = new CountingOutputStream(response.getOutputStream());
    try {
      if (results.getDownload() != null) {
        try (InputStream in = results.getDownload().getBinaryStream()) {
          in.transferTo(out);
        }
      } else {
        // Text pages are encoded with the response's charset. The writer is flushed but not
        // closed, so the servlet output stream stays open.
        final Writer writer = new OutputStreamWriter(out, response.getCharacterEncoding());
        try (Reader in = results.getCharacterStream()) {
          in.transferTo(writer);
        }
        writer.flush();
      }
    } catch (SQLException e) {
      throw JDBCServletResponseExceptions.handle(e);
    }
    // Reached only after a successful write; a failure leaves no page size on the record.
    record.pageSent(out.getCount());
  }

  /**
   * Record a failure met while serving the request; the request goes on
   * @param e the failure
   */
  public void handleError(final Exception e) {
    log.warning(request.getRequestURI() + ": " + e);
    record.setError(true, request.getRequestURI() + ": " + e, new Date());
  }

  /**
   * Record a failure met while serving the request
   * @param code the HTTP status the failure answers with
   * @param message the description of the failure
   */
  public void handleError(final int code, final String message) {
    debug(code + " " + message);
    record.setError(true, code + " " + message, new Date());
  }

  /**
   * @return the request
   */
  public HttpServletRequest getHttpServletRequest() {
    return request;
  }

  /**
   * @return the response
   */
  public HttpServletResponse getHttpServletResponse() {
    return response;
  }

  /**
   * @return the procedures to call before the one the request names, null when none
   */
  public String[] getPreProcessProcedures() {
    return procedures(ModApexSettings.PROCEDURE_PREPROCESS);
  }

  /**
   * @return the procedures to call after the one the request names, null when none
   */
  public String[] getPostProcessProcedures() {
    return procedures(ModApexSettings.PROCEDURE_POSTPROCESS);
  }

  /**
   * @return the gateway connection, its web toolkit set up for this request
   */
  public Connection getConnection() {
    // Unlike connection(), every call sets up the web toolkit again before returning the
    // connection.
    owa.initialise();
    return conn;
  }

  /**
   * @return the gateway connection as it is, for statements that need no web toolkit
   */
  Connection connection() {
    return conn;
  }

  /**
   * @return the version of the database the gateway connection is to
   */
  public String getDatabaseVersion() {
    try {
      final DatabaseMetaData md = conn.getMetaData();
      return md.getDatabaseMajorVersion() + "." + md.getDatabaseMinorVersion();
    } catch (SQLException e) {
      throw JDBCServletResponseExceptions.handle(e);
    }
  }

  /**
   * @return the record of this request in the gateway's statistics
   */
  public Statistics.Request getRequest() {
    return record;
  }

  /**
   * @return the settings of the pool the request is mapped to
   */
  public SecureConfiguration getConfiguration() {
    return conf;
  }

  /**
   * @return the cache of procedure validations
   */
  public ValidatedProceduresCache getValidatedProceduresCache() {
    return validatedProcedures;
  }

  /**
   * @return the cache of procedure descriptions
   */
  public OWAProcedures getOWAProcedures() {
    return owaProcedures;
  }

  /**
   * @return the parameters passed to the procedure, by name in the order given
   */
  public Map<String, List<String>> getParameters() {
    return parameters;
  }

  /**
   * Pass a further parameter to the procedure
   * @param name the parameter
   * @param value its value
   */
  public void addParameter(final String name, final String value) {
    // A repeated name keeps all its values, in the order they were added.
    parameters.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
  }

  /**
   * @return the log
   */
  public Log getLog() {
    return log;
  }

  private String[] procedures(final String setting) {
    final String[] procedures = Text.commaDelimited(conf.get(setting));
    // An unset or empty setting gives null rather than an empty array.
    return procedures.length == 0 ? null : procedures;
  }
}
