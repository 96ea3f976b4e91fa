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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
                throw new NotFoundException();
            }
            final String type = rs.getString(1);
            response.setContentType(type);
            switch (rs.getMetaData().getColumnType(2)) {
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                try (InputStream body = rs.getBinaryStream(2)) {
                    if (body != null) {
                        StreamCopy.drain(body, response.getOutputStream());
                    }
                }
                break;
            default:
                final String text = rs.getString(2);
                if (text != null) {
                    response.getOutputStream().write(text.getBytes(charset(type)));
                }
            }
        } catch (final SQLException e) {
            throw ResourceGeneratorErrors.getInstance().handle(e);
        }
    }

    /**
     * The charset a media type names, e.g. ISO-8859-1 for {@code text/plain; charset=ISO-8859-1}; UTF-8 when it names
     * none or one this runtime does not know
     */
    private static Charset charset(final String type) {
        final Matcher m = CHARSET.matcher(type == null ? "" : type);
        try {
            return m.find() ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8;
        } catch (final IllegalArgumentException e) {
            return StandardCharsets.UTF_8;
        }
    }

    private static final Pattern CHARSET = Pattern.compile(";\\s*charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);
}
