package oracle.dbtools.http.routes;

/**
 * A route pattern written as a URI template ({@code {name}} placeholders) rather than in the route
 * syntax; its parts cannot be described as route tokens.
 */
public interface URITemplatePattern extends RoutePattern {
}
