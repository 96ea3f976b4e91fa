package oracle.dbtools.rest.resource.modules;

import java.util.Objects;

import oracle.dbtools.http.routes.RoutePattern;

/**
 * Identifies a handler by its method and route pattern.
 */
public final class ResourceHandlerKey {
    private final String method;
    private final RoutePattern pattern;

    public ResourceHandlerKey(final String method, final RoutePattern pattern) {
        this.method = method;
        this.pattern = pattern;
    }

    @Override
    public boolean equals(final Object obj) {
        // Patterns compare by their text rather than as objects, so two patterns written alike
        // make equal keys; hashCode hashes the same text to stay consistent.
        return obj instanceof ResourceHandlerKey && Objects.equals(method, ((ResourceHandlerKey) obj).method)
                && Objects.equals(String.valueOf(pattern), String.valueOf(((ResourceHandlerKey) obj).pattern));
    }

    @Override
    public int hashCode() {
        return Objects.hash(method, String.valueOf(pattern));
    }

    @Override
    public String toString() {
        return method + " " + pattern;
    }
}
