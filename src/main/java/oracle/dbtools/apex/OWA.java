package oracle.dbtools.apex;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.apex.security.DatabaseIdentifiers;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.rest.owa.OracleWebAgent;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorConnections;

/**
 * The database web toolkit of one PL/SQL gateway request: sets up the request's CGI environment
 * (through {@link OracleWebAgent}, when the request first uses the connection), calls the procedure
 * the request names with the request's parameters, and fetches the page, or the file download, it
 * produced.
 */
public class OWA {
  /** The error number of a call to a procedure that does not exist, as the web toolkit reports it */
  static final int UNDECLARED_PROCEDURE = 201;
  /** The error number of a call with the wrong number or types of arguments */
  static final int INCORRECT_ARGUMENTS = 306;

  /**
   * l_count starts at the largest integer so get_page returns every buffered line, and comes back
   * as the number it returned. Null lines are skipped rather than appended.
   */
  private static final String GET_PAGE = "declare l_lines htp.htbuf_arr; l_count integer := 2147483647; l_page clob; "
      + "begin owa.get_page(l_lines, l_count); dbms_lob.createtemporary(l_page, true); "
      + "for i in 1 .. l_count loop if l_lines(i) is not null then dbms_lob.writeappend(l_page, length(l_lines(i)), l_lines(i)); end if; end loop; "
      + "? := l_page; end;";
  /**
   * Run only when the procedure's block reported a file download.
   */
  private static final String GET_DOWNLOAD = "begin wpg_docload.get_download_blob(?); end;";

  private final ModApexContext ctx;
  private final Connection conn;
  /**
   * Held until initialise, so the CGI environment is sent only if the request uses the connection,
   * and only once.
   */
  private HttpServletRequest pending;
  private int errCode;
  private boolean fileDownload;

  OWA(final ModApexContext ctx, final Connection conn) {
    this.ctx = ctx;
    this.conn = conn;
  }

  /**
   * Take the CGI environment of a request; it is passed to the database when the request first
   * uses the connection
   * @param req the request
   */
  public void init(final HttpServletRequest req) {
    pending = req;
  }

  /**
   * Pass the CGI environment to the database, once
   */
  void initialise() {
    if (pending != null) {
      final HttpServletRequest req = pending;
      // Cleared before the call, so a failed init is not tried again by a later initialise.
      pending = null;
      final long start = System.nanoTime();
      try {
        new OracleWebAgent(ctx.getLog(), new ResourceGeneratorConnections(conn, null, null), null, null,
            Boolean.parseBoolean(ctx.getConfiguration().get("owa.trace.sql")), null).init(req);
      } catch (SQLException e) {
        ctx.handleError(e);
        throw JDBCServletResponseExceptions.handle(e);
      } finally {
        // Database time is recorded even when init fails.
        ctx.getRequest().dbTime(System.nanoTime() - start);
      }
    }
  }

  /**
   * Call the procedure the request names with the request's parameters
   * @param req the request
   * @return true if the procedure ran; false if it does not exist or does not take the
   *         parameters, see {@link #getErrCode()}
   */
  public boolean execute(final HttpServletRequest req) {
    final String name = ctx.getProcedureName();
    // A leading "!" selects flexible parameter passing; it is stripped before the name goes into
    // the call.
    final boolean flexible = name.startsWith("!");
    final String procedure = flexible ? name.substring(1) : name;
    // binds of the array assignments come before those of the call's arguments, as in the block
    final List<String> binds = new ArrayList<>();
    // Kept apart and appended after the array binds at the end, because the array assignments come
    // first in the block text.
    final List<String> callBinds = new ArrayList<>();
    final StringBuilder declare = new StringBuilder("declare ");
    final StringBuilder begin = new StringBuilder(" begin ");
    final StringBuilder call = new StringBuilder(procedure).append('(');
    if (flexible) {
      // flexible parameter passing: every name and value in two arrays
      declare.append("l_names owa.vc_arr; l_values owa.vc_arr;");
      // Example: a=1 and b=2,3 give l_names(1..3) and l_values(1..3), bound as a,1,b,2,b,3.
      int i = 0;
      for (final Map.Entry<String, List<String>> parameter : ctx.getParameters().entrySet()) {
        for (final String value : parameter.getValue()) {
          i++;
          begin.append("l_names(").append(i).append(") := ?; l_values(").append(i).append(") := ?; ");
          binds.add(parameter.getKey());
          binds.add(value);
        }
      }
      call.append("l_names, l_values");
    } else {
      Map<String, String> arrays = null;
      int i = 0;
      for (final Map.Entry<String, List<String>> parameter : ctx.getParameters().entrySet()) {
        final String argument = parameter.getKey();
        // The argument name is written into the block rather than bound, so anything that is not a
        // plain identifier is refused as wrong arguments.
        if (!DatabaseIdentifiers.isValidIdentifier(argument)) {
          errCode = INCORRECT_ARGUMENTS;
          return false;
        }
        call.append(i++ == 0 ? "" : ", ").append(argument).append(" => ");
        if (parameter.getValue().size() == 1) {
          call.append('?');
          callBinds.add(parameter.getValue().get(0));
          continue;
        }
        // several values: the argument must be an array, of the type the procedure declares
        try {
          // The data dictionary is read at most once per call, and only when some parameter has
          // several values.
          arrays = arrays == null ? ctx.getOWAProcedures().arrayArguments(conn, procedure) : arrays;
        } catch (SQLException e) {
          throw JDBCServletResponseExceptions.handle(e);
        }
        // arrayArguments keys its map by upper case argument name.
        final String type = arrays.get(argument.toUpperCase());
        if (type == null) {
          errCode = INCORRECT_ARGUMENTS;
          return false;
        }
        // The local is named by position; i was already incremented, so the second parameter gets
        // l_2.
        declare.append(" l_").append(i).append(' ').append(type).append(';');
        int j = 0;
        for (final String value : parameter.getValue()) {
          begin.append("l_").append(i).append('(').append(++j).append(") := ?; ");
          binds.add(value);
        }
        call.append("l_").append(i);
      }
    }
    call.append(')');
    binds.addAll(callBinds);
    // Example: p(x=>1, y=>2,3) gives "declare  l_2 T; begin l_2(1) := ?; l_2(2) := ?; p(x => ?, y
    // => l_2); ? := ...; end;" with binds 2,3,1.
    final String block = declare + begin.toString() + call
        + "; ? := case when wpg_docload.is_file_download then 1 else 0 end; end;";
    ctx.debug("\nOWA.execute():\n" + block);
    final Connection connection = ctx.getConnection();
    final long start = System.nanoTime();
    try (CallableStatement stmt = connection.prepareCall(block)) {
      int position = 1;
      for (final String bind : binds) {
        stmt.setString(position++, bind);
      }
      // position is now one past the last bind, the flag the block's final assignment sets.
      stmt.registerOutParameter(position, Types.INTEGER);
      stmt.execute();
      fileDownload = stmt.getInt(position) == 1;
      // Reset on success so an earlier failure's number does not linger.
      errCode = 0;
      return true;
    } catch (SQLException e) {
      final String message = String.valueOf(e.getMessage());
      // Only these two errors become a false return; any other error is rethrown.
      if (message.contains("PLS-00201")) {
        errCode = UNDECLARED_PROCEDURE;
      } else if (message.contains("PLS-00306")) {
        errCode = INCORRECT_ARGUMENTS;
      } else {
        ctx.handleError(e);
        throw JDBCServletResponseExceptions.handle(e);
      }
      ctx.debug(message);
      return false;
    } finally {
      ctx.getRequest().dbTime(System.nanoTime() - start);
    }
  }

  /**
   * Fetch the page the procedure produced
   * @param withApexFields whether the page's APEX headers ({@code X-APEX-*}) are kept
   * @return the page, and the file download when the procedure made one
   * @throws SQLException if the page cannot be fetched
   */
  public OWAResults getPage(final boolean withApexFields) throws SQLException {
    final long start = System.nanoTime();
    try {
      final Clob page;
      try (CallableStatement stmt = conn.prepareCall(GET_PAGE)) {
        stmt.registerOutParameter(1, Types.CLOB);
        stmt.execute();
        page = stmt.getClob(1);
      }
      Blob download = null;
      if (fileDownload) {
        try (CallableStatement stmt = conn.prepareCall(GET_DOWNLOAD)) {
          stmt.registerOutParameter(1, Types.BLOB);
          stmt.execute();
          download = stmt.getBlob(1);
        }
      }
      return OWAResults.of(page, download, withApexFields);
    } finally {
      ctx.getRequest().dbTime(System.nanoTime() - start);
    }
  }

  /**
   * @return the error number of the last call: {@value #UNDECLARED_PROCEDURE} when the procedure
   *         does not exist, {@value #INCORRECT_ARGUMENTS} when it does not take the parameters, 0
   *         when it ran
   */
  public int getErrCode() {
    return errCode;
  }

  /**
   * @return true if the procedure answered with a file download rather than a page
   */
  public boolean isFileDownload() {
    return fileDownload;
  }
}
