package oracle.dbtools.http.routes;

import java.util.Map;

/**
 * A parsed route pattern such as {@code /emp/:id} or {@code /files/:path*}.
 */
public interface RoutePattern {
    /**
     * How a parameter token matches path segments.
     */
    enum ParameterModifier {
        /** Exactly one segment, e.g. {@code :id} */
        NONE,
        /** One segment or none at the end of the path, e.g. {@code :id?} */
        OPTIONAL,
        /** One or more segments up to the end of the path, e.g. {@code :path*} */
        EAGER
    }

    /**
     * The tokens of the pattern, separators included, in order.
     * @return the tokens
     */
    Iterable<PathToken> tokens();

    /**
     * Matches a path against the pattern.
     * @param path path relative to the base of the routes, e.g. {@code /emp/7}
     * @return the parameter values by name, or {@code null} when the path does not match
     */
    Map<String, String> match(CharSequence path);
}
