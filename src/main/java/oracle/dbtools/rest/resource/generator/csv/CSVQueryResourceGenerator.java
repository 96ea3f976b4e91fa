/*
 * Runs a handler's query, bound from the request through JDBCResources, and streams every row to
 * the response as CSV. The query and result set are closed by try-with-resources. A SQLException
 * thrown while reading or binding is turned into the exception that ResourceGeneratorErrors gives,
 * and that exception is thrown.
 */
package oracle.dbtools.rest.resource.generator.csv;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;

/**
 * A handler whose source is a query, answered with all its rows as CSV (UTF-8): a header line of
 * the column names, then a line per row (lines end with CR LF); a value holding a comma, a quote
 * or a line break is quoted.
 */
@Provides
@Named("csv/query")
public class CSVQueryResourceGenerator implements ResourceGenerator {
    private static final String CRLF = "\r\n";
    private final JDBCResources jdbc;

    @Inject
    public CSVQueryResourceGenerator(final JDBCResources jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public void service(final ResourceGeneratorMetadata metadata, final HttpServletRequest request,
            final HttpServletResponse response) throws ServletException, IOException {
        try (BindableQuery query = jdbc.query(metadata, request); ResultSet rs = query.executeQuery()) {
            final ResultSetMetaData md = rs.getMetaData();
            response.setContentType(ContentTypes.CSV.mediaType() + ";charset=" + StandardCharsets.UTF_8.name());
            // The writer is not closed, so the flush below is what pushes its encoded characters
            // into the response stream.
            final Writer out = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8);
            // JDBC columns are numbered from 1. Column labels are used, so a column alias in the
            // query names the header.
            for (int i = 1; i <= md.getColumnCount(); i++) {
                field(out, i, md.getColumnLabel(i));
            }
            out.write(CRLF);
            while (rs.next()) {
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    field(out, i, rs.getString(i));
                }
                out.write(CRLF);
            }
            out.flush();
        } catch (final SQLException e) {
            // The translated exception is thrown here, so a failure never returns normally. Any
            // rows already written stay in the response.
            throw ResourceGeneratorErrors.getInstance().handle(e);
        }
    }

    private static void field(final Writer out, final int column, final String value) throws IOException {
        // Every field after the first is preceded by a comma, so a row never ends with a trailing
        // separator.
        if (column > 1) {
            out.write(',');
        }
        if (value != null && (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0
                || value.indexOf('\r') >= 0)) {
            // Quotes inside the value are doubled. For example, say "hi", ok is written as "say
            // ""hi"", ok". A null value writes nothing, leaving an empty field between commas.
            out.write('"' + value.replace("\"", "\"\"") + '"');
        } else if (value != null) {
            out.write(value);
        }
    }
}
