package oracle.dbtools.rest.resource.generator.etag;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.PreConditionFailedException;
import oracle.dbtools.http.servlet.HttpResponses;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.http.servlet.SyntheticHttpResponse;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.servlet.EntityTags;
import oracle.dbtools.plugin.api.servlet.EntityTags.EntityTagType;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.modules.ResourceHandlerScore;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;

/**
 * Generates the answer of a resource handler with the entity tag its template's rule gives: none
 * for NONE, a hash of the representation for HASH (also when no rule is set), a hash of the rows
 * of the template's etag query for QUERY. A GET or HEAD answer carries the tag in {@code ETag},
 * and is 304 when {@code If-None-Match} lists it; a PUT or DELETE whose {@code If-Match} does not
 * list the tag of the resource as GET answers it is refused with 412 before its handler runs.
 */
@Provides
public class EntityTagGenerator {
    private final ResourceGenerators generators;
    private final EntityTags etags;
    private final JDBCResources jdbc;

    @Inject
    public EntityTagGenerator(final ResourceGenerators generators, final EntityTags etags, final JDBCResources jdbc) {
        this.generators = generators;
        this.etags = etags;
        this.jdbc = jdbc;
    }

    /**
     * @param score the handler chosen for the request
     * @param request the request
     * @param response the response
     * @throws ServletException if the resource cannot be generated
     * @throws IOException if the response cannot be written
     */
    public void generate(final ResourceHandlerScore score, final HttpServletRequest request,
            final HttpServletResponse response) throws ServletException, IOException {
        final ResourceGeneratorMetadata metadata = score.resourceGeneratorMetadata();
        // A handler with no rule is tagged by hash.
        final EntityTagType type = metadata.etagType() == null ? EntityTagType.HASH : metadata.etagType();
        final String method = request.getMethod();
        // Checked before any handler runs, so a refused PUT or DELETE changes nothing. Without
        // If-Match, or with rule NONE, no check is made.
        if (EntityTagType.NONE != type && (HttpMethod.PUT.equals(method) || HttpMethod.DELETE.equals(method))) {
            final String condition = request.getHeader(HttpHeader.IF_MATCH.text());
            // The current tag is null when there is no GET handler or the GET does not answer 200;
            // etags.matches decides what a null tag means.
            if (condition != null && !etags.matches(condition, current(score, type, request))) {
                throw new PreConditionFailedException();
            }
        }
        // Writes and untagged handlers go straight to their generator, with no ETag header.
        if (EntityTagType.NONE == type || !HttpMethod.isRead(method)) {
            generators.generate(metadata.sourceType(), metadata, request, response);
        } else if (EntityTagType.QUERY == type) {
            // The tag comes from the etag query alone, so a 304 never runs the handler.
            final String tag = queryTag(metadata, request);
            response.setHeader(HttpHeader.ETAG.text(), tag);
            if (etags.matches(request.getHeader(HttpHeader.IF_NONE_MATCH.text()), tag)) {
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            } else {
                generators.generate(metadata.sourceType(), metadata, request, response);
            }
        } else {
            // The whole answer is generated into a synthetic response first, because the tag
            // hashes its body; status and headers are copied before the body.
            final SyntheticHttpResponse answer = representation(metadata, request);
            response.setStatus(answer.getStatus());
            for (final String name : answer.getHeaderNames()) {
                for (final String value : answer.getHeaders(name)) {
                    response.addHeader(name, value);
                }
            }
            // No ETag is sent when the answer is not 200.
            final String tag = tag(answer);
            if (tag != null) {
                response.setHeader(HttpHeader.ETAG.text(), tag);
            }
            // On a match the copied status is overwritten with 304 and the body dropped, but the
            // copied headers stay.
            if (etags.matches(request.getHeader(HttpHeader.IF_NONE_MATCH.text()), tag)) {
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            } else {
                response.getOutputStream().write(answer.body());
            }
        }
    }

    /**
     * The entity tag of the resource as a GET of the request's location answers it (without the
     * request's body), null when it has no GET handler or the GET does not answer 200 (or 404)
     */
    private String current(final ResourceHandlerScore score, final EntityTagType type,
            final HttpServletRequest request) throws ServletException, IOException {
        // A GET copy with an empty body, so the generator never reads the PUT or DELETE body.
        final HttpServletRequest get = HttpServletRequestBuilder.builder(request).method(HttpMethod.GET.method())
                .body(StreamCopy.emptyStream()).build();
        // The etag query belongs to the matched handler's metadata and is bound against the GET
        // copy.
        if (EntityTagType.QUERY == type) {
            return queryTag(score.resourceGeneratorMetadata(), get);
        }
        try {
            // score.handler(get) picks the GET handler of the same location, which may differ from
            // the matched one.
            return tag(representation(score.handler(get).resourceGeneratorMetadata(), get));
        } catch (final MethodNotAllowedException | NotFoundException e) {
            return null;
        }
    }

    private SyntheticHttpResponse representation(final ResourceGeneratorMetadata metadata,
            final HttpServletRequest request) throws ServletException, IOException {
        final SyntheticHttpResponse answer = HttpResponses.getInstance().response(request);
        generators.generate(metadata.sourceType(), metadata, request, answer);
        return answer;
    }

    private String tag(final SyntheticHttpResponse answer) {
        return answer.getStatus() == HttpServletResponse.SC_OK ? etags.entityTag(answer.body()) : null;
    }

    /**
     * The hash of the rows of the etag query, bound with the request's parameters
     */
    private String queryTag(final ResourceGeneratorMetadata metadata, final HttpServletRequest request)
            throws IOException {
        // Pagination is turned off so every row of the etag query feeds the hash, not one page.
        final ResourceGeneratorMetadata query = metadata.modify().content(metadata.etag())
                .pagination(new PaginationMetadataImpl(0, PaginationStrategy.NONE)).build();
        try (BindableQuery etag = jdbc.query(query, request); ResultSet rs = etag.executeQuery()) {
            final StringBuilder rows = new StringBuilder();
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // Rows (1,a) and (2,null) hash the text "1,a\n2,null\n"; a SQL NULL appends as
                    // the text null.
                    rows.append(rs.getString(i)).append(i < rs.getMetaData().getColumnCount() ? ',' : '\n');
                }
            }
            return etags.entityTag(rows.toString().getBytes(StandardCharsets.UTF_8));
        } catch (final SQLException e) {
            throw ResourceGeneratorErrors.getInstance().handle(e);
        }
    }
}
