/*
 * Declares a parser that turns an HTTP request into a multi-map of parameters, plus a lookup of
 * the Java type declared for a parameter name. Its builder collects what the parser draws on:
 * body-parsing settings, headers, URI aliases, the route pattern, parameter types, pagination, a
 * filter statement, JSON parameter handlers and payload property names.
 */
package oracle.dbtools.rest.requests;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.json.marshal.JSONParameterUnmarshalEventHandler;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;

public interface RequestParametersParser {

    interface Builder {
        RequestParametersParser build();

        /**
         * Configure the HTTP request body parsing logic.
         * @param requestBodyParsing Obtains HTTP request information, including configuration properties
         * and the body source.
         * @return This builder.
         */
        Builder requestBodyParsing(final RequestBodyParsing requestBodyParsing);

        Builder filterStatement(final String filterStatement);
        Builder pagination(final PaginationMetadata paginationMetadata);

        Builder header(final CharSequence name, final String value);
        Builder uriAliasing(CharSequence pathSegment, String value);

        /**
         * Records the Java type for one parameter name; parameterType below answers queries by
         * name.
         */
        Builder parameterType(final String name, final Class<?> type);
        Builder pattern(RoutePattern routePattern);

        /**
         * Adds one JSON parameter handler builder; the method name suggests several may be
         * registered.
         */
        Builder add(final JSONParameterUnmarshalEventHandler.Builder unmarshalHanderBuilder);

        Builder impliedPayloadPropertyName(String impliedPayloadPropertyName);
        Builder topLevelArrayPayloadPropertyName(String topLevelArrayPayloadPropertyName);
        Builder qbeJSONColumnName( final String qbeJSONColumnName );
    }

    Class<?> parameterType(
        final String parameterName);

    /**
     * Declares IOException because producing the parameters can involve reading the request body.
     */
    MultiMap<String, ?> parameters(
        final HttpServletRequest req) 
        throws IOException;
}
