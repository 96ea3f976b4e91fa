/*
 * Runs a handler's PL/SQL block for a request and turns the block's outbound parameters into the
 * HTTP response. service binds and executes the call, then reads back headers and parameters. It
 * applies the headers first, then the status code. After that, either a forward location ends the
 * work or the remaining parameters are written as one JSON object. The status-code and
 * forward-location parameters are never written into the body; isImplicit decides which names
 * those are, ignoring case.
 */
package oracle.dbtools.rest.resource.generator.plsql;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.requests.ImplicitParameter;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResourcesProvider.CallResults;

/**
 * A handler whose source is a PL/SQL block: the block runs with the request's parameters; its
 * outbound parameters are the response: {@code :status_code} its status, {@code :forward_location}
 * a location the request is forwarded to, header parameters its headers, and the others a JSON
 * object of their values.
 */
@Provides
@Named("plsql/block")
public class PLSQLGenerator implements ResourceGenerator {
    private final JDBCResources jdbc;
    private final JSONStreams json;

    @Inject
    public PLSQLGenerator(final JDBCResources jdbc, final JSONStreams json) {
        this.jdbc = jdbc;
        this.json = json;
    }

    @Override
    public void service(final ResourceGeneratorMetadata metadata, final HttpServletRequest request,
            final HttpServletResponse response) throws ServletException, IOException {
        final CallResults results;
        // The call is closed by try-with-resources, so the outbound values are read inside the try
        // block. An SQLException from binding, executing or reading them is converted by
        // ResourceGeneratorErrors into the exception thrown to the servlet layer.
        try (BindableCall call = jdbc.call(metadata, request)) {
            results = jdbc.outboundParameters(metadata, call.execute());
        } catch (final SQLException e) {
            throw ResourceGeneratorErrors.getInstance().handle(e);
        }
        // Headers are added rather than set, so a header with several values gets one entry per
        // value. They are applied before the status, forward and body steps, so they are present
        // on every path out of this method.
        for (final String header : results.headers().keySet()) {
            for (final String value : results.headers().values(header)) {
                response.addHeader(header, value);
            }
        }
        final Object status = results.parameters().get(ImplicitParameter.STATUS_CODE.parameterName());
        // Only a Number status is applied. A bound 201 sets status 201, while a non-numeric value
        // such as the text "201" is ignored and the response keeps whatever status it already had.
        if (status instanceof Number) {
            response.setStatus(((Number) status).intValue());
        }
        final Object forward = results.parameters().get(ImplicitParameter.FORWARD_LOCATION.parameterName());
        // A forward location ends the method with no JSON body. The value's text is resolved
        // against the request's URI and stored in the internal FORWARD header.
        if (forward != null) {
            InternalHeaders.FORWARD.set(response, UriRequest.uriRequest(request).resolveLocation(forward.toString()));
            return;
        }
        // allMatch is true on an empty stream. So a block with no outbound parameters, or with
        // only implicit ones, leaves the body empty and sets no content type.
        if (results.parameters().keySet().stream().allMatch(PLSQLGenerator::isImplicit)) {
            return;
        }
        response.setContentType(ContentTypes.JSON.mediaType());
        final JSONWriter writer = json.jsonWriter(response.getOutputStream());
        writer.startObject();
        for (final Map.Entry<String, Object> value : results.parameters().entrySet()) {
            if (isImplicit(value.getKey())) {
                continue;
            }
            final Object v = value.getValue();
            // Numbers and booleans keep their JSON types. Anything else goes through
            // String.valueOf, so a null value is written as the text "null", not as JSON null.
            if (v instanceof Number) {
                writer.property(value.getKey(), (Number) v);
            } else if (v instanceof Boolean) {
                writer.property(value.getKey(), (boolean) (Boolean) v);
            } else {
                writer.property(value.getKey(), String.valueOf(v));
            }
        }
        writer.endObject();
        writer.flush();
    }

    /**
     * Both names are compared ignoring case, so a parameter whose name differs from them only in
     * case is also kept out of the body.
     */
    private static boolean isImplicit(final String name) {
        return ImplicitParameter.STATUS_CODE.parameterName().equalsIgnoreCase(name)
                || ImplicitParameter.FORWARD_LOCATION.parameterName().equalsIgnoreCase(name);
    }
}
