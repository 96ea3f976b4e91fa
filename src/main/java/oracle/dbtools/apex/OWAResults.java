package oracle.dbtools.apex;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;

/**
 * The page a procedure produced through the web toolkit: its header lines ({@code Status},
 * {@code Content-type}, {@code Location} and others, up to the first empty line) and its body,
 * left in the database's CLOB until read or replaced by a hook; and the file download, when the
 * procedure made one.
 */
public class OWAResults implements Closeable {
  private final List<Map.Entry<String, String>> headers;
  private final Clob page;
  private final long bodyStart;
  private final Blob download;
  private String body;

  private OWAResults(final List<Map.Entry<String, String>> headers, final Clob page, final long bodyStart, final Blob download) {
    this.headers = headers;
    this.page = page;
    this.bodyStart = bodyStart;
    this.download = download;
  }

  /**
   * Split a page into its headers and body
   * @param page the page, may be null
   * @param download the file download, may be null
   * @param withApexFields whether {@code X-APEX-*} headers are kept
   * @return the results
   * @throws SQLException if the page cannot be read
   */
  static OWAResults of(final Clob page, final Blob download, final boolean withApexFields) throws SQLException {
    final List<Map.Entry<String, String>> headers = new ArrayList<>();
    // The number of characters through the blank line or the last header line; 0 when there are no
    // headers, so the whole page is body.
    long bodyStart = 0;
    if (page != null) {
      try (Reader in = new BufferedReader(page.getCharacterStream())) {
        final StringBuilder line = new StringBuilder();
        long position = 0;
        int c;
        // Characters are counted one by one so that position matches CLOB offsets.
        while ((c = in.read()) != -1) {
          position++;
          if (c != '\n') {
            line.append((char) c);
            continue;
          }
          // CR is dropped so CRLF lines also end at the LF.
          final String text = line.toString().replace("\r", "");
          line.setLength(0);
          if (text.isEmpty()) {
            bodyStart = position;
            break;
          }
          final int colon = text.indexOf(':');
          // A line with no name before the colon, or a space in the name, ends the headers.
          // bodyStart stays after the last header line, so that line is part of the body.
          if (colon <= 0 || text.substring(0, colon).contains(" ")) {
            // not a header line: the page has no headers
            break;
          }
          final String name = text.substring(0, colon).trim();
          // Matched case-insensitively. A dropped X-APEX header still moves bodyStart past its
          // line.
          if (withApexFields || !name.regionMatches(true, 0, "X-APEX-", 0, 7)) {
            headers.add(Map.entry(name, text.substring(colon + 1).trim()));
          }
          bodyStart = position;
        }
      } catch (IOException e) {
        throw new SQLException(e);
      }
    }
    return new OWAResults(Collections.unmodifiableList(headers), page, bodyStart, download);
  }

  /**
   * @param name a header name
   * @return the first value of the header, null when the page has none
   */
  public String getHeader(final String name) {
    for (final Map.Entry<String, String> header : headers) {
      if (header.getKey().equalsIgnoreCase(name)) {
        return header.getValue();
      }
    }
    return null;
  }

  /**
   * @return the headers of the page, in order
   */
  public List<Map.Entry<String, String>> getHeaders() {
    return headers;
  }

  /**
   * @return true while the body is still in the database's CLOB
   */
  public boolean isClob() {
    // A body set through setBody takes precedence over the CLOB; setBody(null) falls back to it.
    return body == null && page != null;
  }

  /**
   * @return the body
   * @throws SQLException if the body cannot be read
   */
  public Reader getCharacterStream() throws SQLException {
    if (body != null || page == null) {
      return new StringReader(body == null ? "" : body);
    }
    // CLOB offsets are 1-based. Example: "Status: 200\n\nhi" gives bodyStart 13, so 2 characters
    // are read from offset 14.
    return page.getCharacterStream(bodyStart + 1, page.length() - bodyStart);
  }

  /**
   * Replace the body
   * @param body the new body
   */
  public void setBody(final String body) {
    this.body = body;
  }

  /**
   * @return the body as text
   */
  public String getContent() {
    try (Reader in = getCharacterStream()) {
      return StreamCopy.string(in);
    } catch (SQLException e) {
      throw JDBCServletResponseExceptions.handle(e);
    } catch (IOException e) {
      throw JDBCServletResponseExceptions.handle(new SQLException(e));
    }
  }

  /**
   * @return the length of the body in characters
   */
  public long getLength() {
    try {
      return body != null ? body.length() : page == null ? 0 : page.length() - bodyStart;
    } catch (SQLException e) {
      throw JDBCServletResponseExceptions.handle(e);
    }
  }

  /**
   * @return the file download, null when the procedure made none
   */
  public Blob getDownload() {
    return download;
  }

  @Override
  public void close() throws IOException {
    try {
      if (page != null) {
        page.free();
      }
      if (download != null) {
        download.free();
      }
    } catch (SQLException e) {
      throw new IOException(e);
    }
  }
}
