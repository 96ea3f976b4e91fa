package oracle.dbtools.apex;

import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;

/**
 * Applies the header lines of a procedure's page to the response: {@code Status} sets the status,
 * {@code Content-type} the content type, {@code Location} redirects (302 unless a status was
 * given), any other line is added as a header. A file download gets its length, and a binary
 * content type when the procedure named none.
 */
public final class HeaderUtils {

  private HeaderUtils() {
  }

  /**
   * @param results the page, may be null
   * @param ctx the request
   */
  public static void processHeaders(final OWAResults results, final ModApexContext ctx) {
    if (results == null) {
      return;
    }
    final HttpServletResponse response = ctx.getHttpServletResponse();
    boolean status = false;
    for (final Map.Entry<String, String> header : results.getHeaders()) {
      final String value = header.getValue();
      // Names are matched case-insensitively, but the header is added with the procedure's own
      // spelling.
      switch (header.getKey().toLowerCase(Locale.ROOT)) {
        case "status":
          // A value such as "404 Not Found" uses only its first word; a non-numeric code throws
          // NumberFormatException.
          response.setStatus(Integer.parseInt(value.split(" ")[0]));
          status = true;
          break;
        case "content-type":
          response.setContentType(value);
          break;
        case "location":
          // A Status line before Location keeps its code; a Status line after Location replaces
          // the 302, because later setStatus calls win.
          if (!status) {
            response.setStatus(HttpServletResponse.SC_FOUND);
          }
          response.addHeader(header.getKey(), value);
          break;
        default:
          response.addHeader(header.getKey(), value);
      }
    }
    if (results.getDownload() != null) {
      // A Content-type line from the procedure takes precedence over the binary default.
      if (response.getContentType() == null) {
        response.setContentType("application/octet-stream");
      }
      try {
        response.setContentLengthLong(results.getDownload().length());
      } catch (SQLException e) {
        throw JDBCServletResponseExceptions.handle(e);
      }
    }
  }
}
