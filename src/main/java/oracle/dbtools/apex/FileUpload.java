package oracle.dbtools.apex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import oracle.dbtools.apex.statistics.Statistics;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.listener.icap.ICAPClient;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

/**
 * Reads a multipart request for the PL/SQL gateway: each form field becomes a parameter of the
 * procedure; each file is scanned by the ICAP virus scanner when {@code icap.server} is set and
 * stored in the document table ({@code wwv_flow_file_objects$}) under a new unique name, which is
 * passed to the procedure as the value of the file's field.
 */
public class FileUpload {
  private static final String STORE = "insert into wwv_flow_file_objects$ (name, mime_type, doc_size, dad_charset, last_updated,"
      + " content_type, blob_content) values (?, ?, ?, 'ascii', ?, 'BLOB', ?)";

  private final ModApexContext ctx;

  /**
   * @param ctx the request
   */
  public FileUpload(final ModApexContext ctx) {
    this.ctx = ctx;
  }

  /**
   * Read the request's fields and files
   * @throws FileUploadException if the request is not valid multipart content
   * @throws IOException if the request cannot be read, or the virus scanner refuses a file
   *         ({@link oracle.dbtools.listener.icap.InfectedFileException}) or cannot be reached
   *         ({@link oracle.dbtools.listener.icap.UnavailableException})
   */
  public void loadFiles() throws FileUploadException, IOException {
    // The context sets UTF-8 on any request that named no encoding before this runs, so here the
    // null branch is only reached by other callers; Streams.asString then falls back to the
    // platform default charset.
    final String charset = ctx.getHttpServletRequest().getCharacterEncoding();
    // The scanner is built once, before any item is read, so an unparsable port setting fails the
    // request before any file is stored.
    final ICAPClient scanner = scanner();
    // Items are streamed in body order, and each item's stream is valid only until next() is
    // called. That is why every branch reads its item fully before moving on.
    final FileItemIterator items = new ServletFileUpload().getItemIterator(ctx.getHttpServletRequest());
    while (items.hasNext()) {
      final FileItemStream item = items.next();
      final String field = item.getFieldName();
      if (item.isFormField()) {
        ctx.addParameter(field, charset == null ? Streams.asString(item.openStream())
            : Streams.asString(item.openStream(), charset));
        continue;
      }
      final byte[] content;
      // The whole file is held in memory. It is read even for an empty file field, so the stream
      // is drained before next().
      try (InputStream in = item.openStream()) {
        content = in.readAllBytes();
      }
      // A file input the user left unfilled still arrives as a part, but with an empty file name.
      if (item.getName() == null || item.getName().isEmpty()) {
        // a file field left empty
        ctx.addParameter(field, "");
        continue;
      }
      if (scanner != null) {
        // scan throws when it refuses the file or cannot reach the server. That file is then not
        // stored, while files stored earlier in the loop stay in the table.
        scanner.scan(item.getName(), content);
      }
      // The random prefix keeps names unique when two uploads share a base name; for example,
      // C:\docs\a.txt becomes "<random>/a.txt".
      final String id = SecureEntropy.getInstance().randomIdentifier() + "/" + baseName(item.getName());
      store(id, item.getContentType(), content);
      ctx.addParameter(field, id);
      Statistics.getInstance().fileUploaded();
    }
  }

  private ICAPClient scanner() {
    final String server = ctx.getConfiguration().get(ModApexSettings.ICAP_SERVER);
    if (server == null || server.isBlank()) {
      return null;
    }
    final String securePort = ctx.getConfiguration().get(ModApexSettings.ICAP_SECURE_PORT);
    if (securePort != null && !securePort.isBlank()) {
      return new ICAPClient(server, Integer.parseInt(securePort.trim()), true);
    }
    return new ICAPClient(server, Integer.parseInt(ctx.getConfiguration().get(ModApexSettings.ICAP_PORT,
        String.valueOf(ModApexSettings.ICAP_PORT_DEFAULT)).trim()), false);
  }

  private void store(final String id, final String contentType, final byte[] content) {
    try (PreparedStatement stmt = ctx.connection().prepareStatement(STORE)) {
      stmt.setString(1, id);
      stmt.setString(2, contentType);
      // The size is in bytes, as read.
      stmt.setLong(3, content.length);
      stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
      stmt.setBinaryStream(5, new ByteArrayInputStream(content), content.length);
      stmt.executeUpdate();
    } catch (SQLException e) {
      throw JDBCServletResponseExceptions.handle(e);
    }
  }

  /**
   * @param name a file name as the browser sent it
   * @return the name without any folder path
   */
  private static String baseName(final String name) {
    // With no separator, both lastIndexOf calls return -1, so the substring starts at 0 and the
    // whole name is kept; "dir/sub\\f.txt" gives "f.txt".
    return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
  }
}
