/*
 * Reads the request body as CSV and maps each header name to a column of the table's metadata. It
 * then builds an insert through ObjectStatements, whose parameter names become the keys of every
 * row map. rows() lazily turns each later line into such a map, and BatchLoadingProvider.load runs
 * the insert over them on the injected connection, with batch sizes and an error limit taken from
 * the query parameters. The result's counts and errors are written back as a plain text report.
 */
package oracle.dbtools.rest.resource.generator.object;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringTokenizer;

import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.jdbc.batch.BatchLoadingProvider;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.generator.error.AutoRestGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResourceStatements;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata.Column;

/**
 * Handles a POST of rows to a REST enabled table in CSV: the first line names the columns (by
 * alias or name), each further line is a row. The rows are inserted in batches of
 * {@code batchRows} rows, committed every {@code batchesPerCommit} batches, and the load stops
 * when more than {@code errors} rows are refused ({@code UNLIMITED} by default, at most
 * {@code db.batchload.errorsMax}); {@code delimiter} separates the fields. Answers 200 with the
 * status of the rows as plain text.
 */
@Provides
@Named("object/action;type=batch")
public class ObjectBatchLoadGenerator implements ResourceGenerator {
    /**
     * This default, and the one below for batchesPerCommit, apply when the parameter is absent or
     * UNLIMITED.
     */
    private static final int BATCH_ROWS = 50;
    private static final int BATCHES_PER_COMMIT = 10;

    @Inject
    ObjectBatchLoadGenerator(Connection conn, JDBCResourceStatements statements, ObjectStatements stmts,
            BatchLoadingProvider loader) {
        this.conn = conn;
        this.statements = statements;
        this.stmts = stmts;
        this.loader = loader;
    }

    @Override
    public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Only tabular metadata carries the columns, aliases and ignored fields that the header is
        // matched against.
        if (!(metadata instanceof JDBCTabularGeneratorMetadata)) {
            throw new IllegalArgumentException();
        }
        JDBCTabularGeneratorMetadata objectMetadata = (JDBCTabularGeneratorMetadata) metadata;
        StringTokenizer csv = StringTokenizer.getCSVInstance();
        String delimiter = request.getParameter("delimiter");
        if (!NullOrEmpty.nullOrEmpty(delimiter)) {
            // Only the first character of the parameter is used, so delimiter=;; splits on a
            // single semicolon. Without the parameter, the CSV instance's comma applies.
            csv.setDelimiterChar(delimiter.charAt(0));
        }
        BufferedReader body = new BufferedReader(request.getReader());
        String header = body.readLine();
        if (header == null) {
            // An empty body has no header line and is refused with 400 before any statement is
            // built.
            throw badRequest("The payload has no header line");
        }
        List<Column> columns = new ArrayList<>();
        for (String name : csv.reset(header).getTokenList()) {
            columns.add(column(objectMetadata, name));
        }
        // The fields of each line are later paired with this insert's parameter names by position:
        // the first field with the first name, and so on.
        JDBCTabularGeneratorMetadata insert = stmts.insertRows(objectMetadata, columns);
        List<String> binds = new ArrayList<>();
        for (ResourceGeneratorParameter parameter : insert.parameters()) {
            binds.add(parameter.name());
        }
        try {
            // rows() reads the first data line as it is built, before load starts. batchRows and
            // batchesPerCommit are cut to int, while errors stays null when it is absent or
            // UNLIMITED.
            BatchLoadingProvider.Result result = loader.load(conn, statements.call(insert), rows(body, csv, binds),
                    number(request, "batchRows", BATCH_ROWS).intValue(),
                    number(request, "batchesPerCommit", BATCHES_PER_COMMIT).intValue(), number(request, "errors", null));
            StringBuilder status = new StringBuilder();
            status.append("Rows processed: ").append(result.processed()).append('\n');
            status.append("Rows in error: ").append(result.errors().size()).append('\n');
            status.append("Rows committed: ").append(result.committed()).append('\n');
            for (String error : result.errors()) {
                status.append(error).append('\n');
            }
            // The report is three count lines, then one line per error message from the loader,
            // then SUCCESS, or the FAILED line when the loader says the load did not complete.
            status.append(result.completed() ? "SUCCESS" : "FAILED: more rows in error than allowed");
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            response.getWriter().print(status);
        } catch (UncheckedIOException e) {
            // An IOException from reading the body inside the iterator arrives wrapped. Unwrapping
            // it lets it leave as the declared IOException instead of passing through the handler
            // below, so this catch must stay first.
            throw e.getCause();
        } catch (Throwable t) {
            // Everything else goes to AutoRestGeneratorErrors, and the exception it returns is
            // thrown. This includes a 400 from number(), which is evaluated inside the try.
            throw AutoRestGeneratorErrors.getInstance().handle(t);
        }
    }

    private static Column column(JDBCTabularGeneratorMetadata metadata, String name) {
        for (Column column : metadata.columns()) {
            // Ignored fields are never matched. The name is compared without case to the alias and
            // to the column name, and the first matching column in metadata order wins.
            if (!metadata.ignoredFields().contains(column.name())
                    && (name.equalsIgnoreCase(metadata.getAlias(column)) || name.equalsIgnoreCase(column.name()))) {
                return column;
            }
        }
        throw badRequest("Unknown column: " + name);
    }

    /**
     * The rows of the lines after the header, each field by the parameter of its column; an empty
     * field is null, a blank line is skipped.
     */
    private static Iterator<Map<String, Object>> rows(BufferedReader body, StringTokenizer csv, List<String> binds) {
        return new Iterator<>() {
            private String line = readLine();

            private String readLine() {
                try {
                    String next = body.readLine();
                    while (next != null && next.isBlank()) {
                        next = body.readLine();
                    }
                    return next;
                } catch (IOException e) {
                    // Iterator methods cannot throw IOException, so it is wrapped here and
                    // unwrapped again in service.
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public boolean hasNext() {
                return line != null;
            }

            @Override
            public Map<String, Object> next() {
                if (line == null) {
                    throw new NoSuchElementException();
                }
                // The tokenizer is shared and reset for each line, so lines must be turned into
                // rows one at a time.
                List<String> fields = csv.reset(line).getTokenList();
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 0; i < binds.size(); i++) {
                    String field = i < fields.size() ? fields.get(i) : null;
                    values.put(binds.get(i), NullOrEmpty.nullOrEmpty(field) ? null : field);
                }
                // The next line is read only after the current one has become values, so a read
                // error is raised from the next() call that returns the row before it.
                line = readLine();
                return values;
            }
        };
    }

    /**
     * A whole number query parameter; UNLIMITED and an absent parameter give the default.
     */
    private static Long number(HttpServletRequest request, String name, Integer defaultValue) {
        String text = request.getParameter(name);
        if (NullOrEmpty.nullOrEmpty(text) || "UNLIMITED".equalsIgnoreCase(text)) {
            return defaultValue == null ? null : defaultValue.longValue();
        }
        try {
            // Surrounding spaces are trimmed, and a negative number is accepted here. errors=abc
            // is refused with Not a number: errors=abc.
            return Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            throw badRequest("Not a number: " + name + "=" + text);
        }
    }

    private static BadRequestException badRequest(String message) {
        return new BadRequestException(Reason.reason("batch", Translatables.notTranslatable(message)));
    }

    private final Connection conn;
    private final BatchLoadingProvider loader;
    private final JDBCResourceStatements statements;
    private final ObjectStatements stmts;
}
