/*
 * Runs the handler's query with the request's binds and reads only its first row. Column 1 becomes
 * the response's content type before anything is written, and column 2 becomes the body. How the
 * body is written depends on the JDBC type of column 2: a binary column is streamed byte for byte,
 * and any other type is read as a string and encoded.
 */
package oracle.dbtools.rest.resource.generator.media;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;

/**
 * A handler whose source is a query of one row of two columns, answered with the second column as
 * the body (bytes as they are, text in the charset its media type names, else UTF-8) and the first as its media
 * type (404 when there is no row).
 */
@Provides
@Named("resource/lob")
public class MediaResourceGenerator implements ResourceGenerator {
    private final JDBCResources jdbc;

    @Inject
    public MediaResourceGenerator(final JDBCResources jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public void service(final ResourceGeneratorMetadata metadata, final HttpServletRequest request,
            final HttpServletResponse response) throws ServletException, IOException {
        try (BindableQuery query = jdbc.query(metadata, request); ResultSet rs = query.executeQuery()) {
            if (!rs.next()) {
                // With no row there is nothing to serve. Rows after the first are never read.
                throw new NotFoundException();
            }
            // This is set before the body so that the charset test below can read it back from the
            // response.
            response.setContentType(rs.getString(1));
            switch (rs.getMetaData().getColumnType(2)) {
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                try (InputStream body = rs.getBinaryStream(2)) {
                    // A null binary value leaves the body empty, with the content type already
                    // set.
                    if (body != null) {
                        StreamCopy.drain(body, response.getOutputStream());
                    }
                }
                break;
            default:
                final String text = rs.getString(2);
                if (text != null) {
                    final String type = response.getContentType();
                    // A first column of text/plain; charset=ISO-8859-1 encodes the text in
                    // ISO-8859-1. A first column of application/json names no charset, so the text
                    // is encoded in UTF-8.
                    final Charset charset = type != null && type.toLowerCase(Locale.ROOT).contains("charset=")
                            ? Charset.forName(response.getCharacterEncoding()) : StandardCharsets.UTF_8;
                    response.getOutputStream().write(text.getBytes(charset));
                }
            }
        } catch (final SQLException e) {
            throw ResourceGeneratorErrors.getInstance().handle(e);
        }
    }
}
