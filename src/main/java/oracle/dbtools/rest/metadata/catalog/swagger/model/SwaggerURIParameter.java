package oracle.dbtools.rest.metadata.catalog.swagger.model;

import oracle.dbtools.http.routes.PathToken;
import oracle.dbtools.http.routes.RoutePattern;

/**
 * A parameter of a route pattern, as an OpenAPI path parameter.
 */
public class SwaggerURIParameter {
    /**
     * The kinds of path parameters.
     */
    public enum URI_PARAMETER_TYPE {
        /** One segment */
        PARAMETER,
        /** Several parameters in one segment */
        COMPOUND,
        /** The rest of the path */
        GLOB
    }

    private final String name;
    private final URI_PARAMETER_TYPE type;
    private final RoutePattern.ParameterModifier modifier;
    /** The names of the parameters of a compound parameter, null for others */
    public final Iterable<String> names;

    public SwaggerURIParameter(final String name, final PathToken.Type type, final RoutePattern.ParameterModifier modifier) {
        // A single or glob parameter has no component names, so names stays null.
        this(name, null, type, modifier);
    }

    public SwaggerURIParameter(final String name, final Iterable<String> names, final PathToken.Type type,
            final RoutePattern.ParameterModifier modifier) {
        this.name = name;
        this.names = names;
        // Any token type other than GLOB or COMPOUND_PARAMETER is treated as a one-segment
        // parameter.
        this.type = type == PathToken.Type.GLOB ? URI_PARAMETER_TYPE.GLOB
                : type == PathToken.Type.COMPOUND_PARAMETER ? URI_PARAMETER_TYPE.COMPOUND : URI_PARAMETER_TYPE.PARAMETER;
        this.modifier = modifier;
    }

    public String getName() {
        return name;
    }

    public URI_PARAMETER_TYPE getType() {
        return type;
    }

    /**
     * @return the pattern the parameter's value matches: one segment, or for a glob or an eager
     *         parameter the rest of the path
     */
    public String getPattern() {
        // ".*" can cross slashes and match nothing. "[^/]+" needs at least one character within
        // one segment. A null modifier is compared safely with ==.
        return type == URI_PARAMETER_TYPE.GLOB || modifier == RoutePattern.ParameterModifier.EAGER ? ".*" : "[^/]+";
    }
}
