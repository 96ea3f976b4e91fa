/*
 * Turns an HTTP request into a multimap of values for a handler statement's parameters.
 * requestParser hands out a fresh ParserBuilder that collects the route pattern, aliases, header
 * mappings, declared types, body parsing, filter statement and pagination. build wraps that
 * builder in a Parser that keeps a reference to it and reads its maps on every call, so later
 * changes to the builder are seen by the parser. parameters gathers raw values by the name the
 * request uses: route, query string, body, then headers. It then maps each name to a parameter and
 * appends the filter binds and then the pagination binds.
 */
package oracle.dbtools.rest.requests;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.json.marshal.JSONParameterUnmarshalEventHandler;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.pagination.PaginationContext;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.query.filtering.ClauseBuilder;
import oracle.dbtools.query.filtering.impl.FilterSyntaxException;
import oracle.dbtools.rest.requests.marshal.JSONPayloadUnmarshalEventHandler;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;

/**
 * Parses requests into the parameters of handler statements. A parameter's values are taken, by
 * the name the request gives it (its alias), from the route pattern's parameters, the query
 * string, the body (JSON properties, form fields or files, or the raw body for {@code :body} and
 * {@code :body_text}) and the headers mapped to it; then come the values of the binds of the
 * {@code q} filter and of the pagination of the statement. Only the parameters that the statement
 * binds or that are declared are kept.
 */
@Provides
public class RequestParametersProvider implements RequestParameters {
    /**
     * The query parameter carrying a filter; when the clause builder handles it, it is kept out of
     * the ordinary values.
     */
    private static final String FILTER_PARAMETER = "q";

    private final JSONStreams json;
    private final Statements stmts;
    private final ClauseBuilder clauseBuilder;
    private final JDBCPagination pagination;

    @Inject
    public RequestParametersProvider(final JSONStreams json, final Statements stmts, final ClauseBuilder clauseBuilder,
            final JDBCPagination pagination) {
        this.json = json;
        this.stmts = stmts;
        this.clauseBuilder = clauseBuilder;
        this.pagination = pagination;
    }

    @Override
    public RequestParametersParser.Builder requestParser() {
        return new ParserBuilder();
    }

    /**
     * Lowercasing with Locale.ROOT makes lookups in aliasing, declared and types ignore case the
     * same way under every default locale.
     */
    private static String key(final CharSequence name) {
        return name.toString().toLowerCase(Locale.ROOT);
    }

    private final class ParserBuilder implements RequestParametersParser.Builder {
        private RequestBodyParsing bodyParsing;
        private String filterStatement;
        private PaginationMetadata paginationMetadata;
        /**
         * Header name (case kept, as passed to getHeaders) to the parameter its values go to.
         */
        private final Map<String, String> headers = new LinkedHashMap<>();
        /**
         * Lowercased path segment or request name to the parameter name it stands for.
         */
        private final Map<String, String> aliasing = new LinkedHashMap<>();
        private final Map<String, Class<?>> types = new LinkedHashMap<>();
        /**
         * Lowercased name to the parameter name as spelled; a name found here is kept even if the
         * filter statement does not bind it.
         */
        private final Map<String, String> declared = new LinkedHashMap<>();
        private RoutePattern pattern;
        private final List<JSONParameterUnmarshalEventHandler.Builder> handlers = new ArrayList<>();
        private String impliedPayloadPropertyName;
        private String topLevelArrayPayloadPropertyName;
        private String qbeJSONColumnName;

        @Override
        public RequestParametersParser build() {
            return new Parser(this);
        }

        @Override
        public ParserBuilder requestBodyParsing(final RequestBodyParsing requestBodyParsing) {
            this.bodyParsing = requestBodyParsing;
            return this;
        }

        @Override
        public ParserBuilder filterStatement(final String filterStatement) {
            this.filterStatement = filterStatement;
            return this;
        }

        @Override
        public ParserBuilder pagination(final PaginationMetadata paginationMetadata) {
            this.paginationMetadata = paginationMetadata;
            return this;
        }

        @Override
        public ParserBuilder header(final CharSequence name, final String value) {
            headers.put(name.toString(), value);
            // put overwrites, so a header or alias registered later decides the spelling of the
            // target parameter.
            declared.put(key(value), value);
            return this;
        }

        @Override
        public ParserBuilder uriAliasing(final CharSequence pathSegment, final String value) {
            aliasing.put(key(pathSegment), value);
            declared.put(key(value), value);
            return this;
        }

        @Override
        public ParserBuilder parameterType(final String name, final Class<?> type) {
            types.put(key(name), type);
            // putIfAbsent keeps a spelling already registered by header or uriAliasing; only the
            // type is replaced.
            declared.putIfAbsent(key(name), name);
            return this;
        }

        @Override
        public ParserBuilder pattern(final RoutePattern routePattern) {
            this.pattern = routePattern;
            return this;
        }

        @Override
        public ParserBuilder add(final JSONParameterUnmarshalEventHandler.Builder unmarshalHanderBuilder) {
            handlers.add(unmarshalHanderBuilder);
            return this;
        }

        @Override
        public ParserBuilder impliedPayloadPropertyName(final String impliedPayloadPropertyName) {
            this.impliedPayloadPropertyName = impliedPayloadPropertyName;
            return this;
        }

        @Override
        public ParserBuilder topLevelArrayPayloadPropertyName(final String topLevelArrayPayloadPropertyName) {
            this.topLevelArrayPayloadPropertyName = topLevelArrayPayloadPropertyName;
            return this;
        }

        @Override
        public ParserBuilder qbeJSONColumnName(final String qbeJSONColumnName) {
            this.qbeJSONColumnName = qbeJSONColumnName;
            return this;
        }
    }

    private final class Parser implements RequestParametersParser {
        private final ParserBuilder b;
        private final Statement statement;

        Parser(final ParserBuilder b) {
            this.b = b;
            // Built only to ask which names the statement binds; when null, parameterName keeps
            // every name.
            this.statement = b.filterStatement == null ? null : stmts.query().append(b.filterStatement).build();
        }

        @Override
        public Class<?> parameterType(final String parameterName) {
            // Case-insensitive, because types is keyed by key(name).
            return b.types.get(key(parameterName));
        }

        @Override
        public MultiMap<String, ?> parameters(final HttpServletRequest req) throws IOException {
            // values by the name the request gives them
            final Map<String, List<Object>> values = new LinkedHashMap<>();
            if (b.pattern != null) {
                // match returns null when the path does not fit the pattern, and then no route
                // values are added.
                final Map<String, String> matched = b.pattern.match(req.getPathInfo());
                if (matched != null) {
                    matched.forEach((name, value) -> add(values, name, value));
                }
            }
            // Pagination binds are added only when metadata is set and its strategy type is a
            // paginated one.
            final boolean paginated = b.paginationMetadata != null
                    && PaginationStrategy.paginated(b.paginationMetadata.type());
            final String filter = UriRequest.uriRequest(req).getQueryParameters().get(FILTER_PARAMETER);
            // If the filter statement binds :q itself, q is not a filter but an ordinary query
            // value. Without a filter statement, any q is treated as a filter.
            final boolean filtered = filter != null
                    && (statement == null || !statement.usesParameter(FILTER_PARAMETER));
            UriRequest.uriRequest(req).getQueryParameters().entries().forEach(e -> {
                // Pagination fields are skipped because pagination adds its own binds below. q is
                // skipped when it is turned into filter binds.
                if (!(paginated && isPaginationField(e.getKey())) && !(filtered && FILTER_PARAMETER.equals(e.getKey()))) {
                    add(values, e.getKey(), e.getValue());
                }
            });
            // The body is read after the query string, so under the same name query values come
            // before body values.
            body(req, values);
            for (final Map.Entry<String, String> header : b.headers.entrySet()) {
                final Enumeration<String> headerValues = req.getHeaders(header.getKey());
                // getHeaders may return null, for instance when the container denies access to
                // headers; then the header adds nothing.
                while (headerValues != null && headerValues.hasMoreElements()) {
                    add(values, header.getValue(), headerValues.nextElement());
                }
            }

            final ImmutableMultiMap.Builder<String, Object> parameters = Immutables.multiMaps().builder();
            // values is keyed by the exact request name, so names differing in case are separate
            // entries that can resolve to one parameter. For example, with id declared, ?ID=1 and
            // form field id=2 both end up under id, with 1 first.
            values.forEach((name, list) -> {
                final String parameter = parameterName(name);
                if (parameter != null) {
                    for (final Object value : list) {
                        parameters.add(parameter, value);
                    }
                }
            });
            if (filtered) {
                try {
                    (b.qbeJSONColumnName == null ? clauseBuilder.filterQuery(filter)
                            : clauseBuilder.jsonFilterQuery(filter, b.qbeJSONColumnName)).values().forEach(parameters::add);
                } catch (final FilterSyntaxException e) {
                    // A malformed q becomes a bad request rather than a server error.
                    throw new BadRequestException(e);
                }
            }
            if (paginated) {
                // Pagination binds come last, after the filter binds.
                pagination.paginationParameters(b.paginationMetadata, req).forEach(parameters::add);
            }
            return parameters.build();
        }

        /**
         * The parameter a value given under a name is for: the parameter the name is an alias
         * of, else the parameter of that name; null when the statement does not bind it and it is
         * not declared.
         */
        private String parameterName(final String name) {
            // Lookup order is alias, then declared name, then the raw name. For example, after
            // uriAliasing("emp_id", "id"), the request name EMP_ID gives id.
            final String aliased = b.aliasing.get(key(name));
            if (aliased != null) {
                return aliased;
            }
            final String declared = b.declared.get(key(name));
            if (declared != null) {
                return declared;
            }
            // An undeclared name is kept with its case as given, and only when the statement binds
            // it or there is no filter statement.
            return statement == null || statement.usesParameter(name) ? name : null;
        }

        private void body(final HttpServletRequest req, final Map<String, List<Object>> values) throws IOException {
            // The raw body wins over any content type. The whole stream is read, given as bytes
            // for BODY or decoded with the request charset for BODY_TEXT, and the content type is
            // not examined.
            final ImplicitParameter raw = b.bodyParsing == null ? null : b.bodyParsing.rawBody();
            if (raw != null) {
                final byte[] body = req.getInputStream().readAllBytes();
                add(values, raw.parameterName(), raw == ImplicitParameter.BODY ? body : new String(body, charset(req)));
                return;
            }
            // A missing content type becomes the empty string, which matches no branch, so the
            // body is ignored.
            final String contentType = req.getContentType() == null ? "" : req.getContentType().toLowerCase(Locale.ROOT);
            // Matches application/json with parameters such as charset, and any +json suffix type.
            if (contentType.startsWith("application/json") || contentType.endsWith("+json")) {
                final JSONPayloadUnmarshalEventHandler.Builder payload = JSONPayloadUnmarshalEventHandler.builder()
                        .impliedPayloadPropertyName(b.impliedPayloadPropertyName);
                b.handlers.forEach(payload::add);
                // The configured unmarshal handlers and implied property name are passed into the
                // JSON reader. The resulting map's entries become values under their property
                // names.
                final Map<String, Object> fields = new JSONPayload(json, Immutables.maps(), payload)
                        .read(req.getInputStream(), b.topLevelArrayPayloadPropertyName);
                fields.forEach((name, value) -> add(values, name, value));
            } else if (contentType.startsWith("application/x-www-form-urlencoded")) {
                final String form = new String(req.getInputStream().readAllBytes(), charset(req));
                // Empty fields, as in a=1&&b, are skipped. A field without '=' gets an empty
                // value, so that example gives a=1 and b="". URLDecoder also turns '+' into a
                // space.
                for (final String field : form.split("&")) {
                    if (!field.isEmpty()) {
                        final int eq = field.indexOf('=');
                        final String name = URLDecoder.decode(eq < 0 ? field : field.substring(0, eq), charset(req));
                        add(values, name, eq < 0 ? "" : URLDecoder.decode(field.substring(eq + 1), charset(req)));
                    }
                }
            } else if (ServletFileUpload.isMultipartContent(req)) {
                try {
                    // Multipart parts are parsed with a disk-backed item factory. Form fields
                    // become text in the request charset. Files become RequestFileParameter with
                    // their bytes held in memory.
                    for (final FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(req)) {
                        if (item.isFormField()) {
                            add(values, item.getFieldName(), item.getString(charset(req).name()));
                        } else {
                            add(values, item.getFieldName(),
                                    new RequestFileParameter(item.getName(), item.getContentType(), item.get()));
                        }
                        // delete releases whatever temporary storage the factory used once the
                        // value has been taken.
                        item.delete();
                    }
                } catch (final FileUploadException e) {
                    throw new BadRequestException(e);
                }
            }
        }
    }

    private static boolean isPaginationField(final String name) {
        // Exact, case-sensitive comparison against the pagination query field names.
        for (final String field : PaginationContext.QUERY_FIELDS) {
            if (field.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static Charset charset(final HttpServletRequest req) {
        try {
            // UTF-8 is used when no encoding is given or when the name is unknown or illegal. Both
            // UnsupportedCharsetException and IllegalCharsetNameException are
            // IllegalArgumentExceptions, so the catch covers them.
            return req.getCharacterEncoding() == null ? StandardCharsets.UTF_8 : Charset.forName(req.getCharacterEncoding());
        } catch (final IllegalArgumentException e) {
            return StandardCharsets.UTF_8;
        }
    }

    private static void add(final Map<String, List<Object>> values, final String name, final Object value) {
        // Keeps first-seen order of names and the arrival order of values under each name;
        // duplicates are kept, not replaced.
        values.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
    }
}
