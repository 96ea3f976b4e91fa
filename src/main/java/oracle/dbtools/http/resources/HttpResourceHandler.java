package oracle.dbtools.http.resources;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.servlet.HasDynamicAuthorization;

/**
 * Serves the resources of a set under a base path: the request path {@code <basePath>/<name>}
 * gives the resource {@code name}, a path ending in {@code /} its {@code index.html}. The content
 * type comes from the name's extension; a name with no resource is not found (404).
 */
public final class HttpResourceHandler implements HasDynamicAuthorization {
    private final Resources resources;
    private final String basePath;

    HttpResourceHandler(final Resources resources, final String basePath) {
        this.resources = resources;
        // Stored without leading or trailing slashes, e.g. "/_/graphiql/" becomes "_/graphiql", so
        // name() can compare it with a path stripped the same way.
        this.basePath = trim(basePath);
    }

    /**
     * Writes the resource a request names to the response
     * @param request the request
     * @param response the response
     * @throws ServletException if the request names no resource
     * @throws IOException if the resource cannot be read or written
     */
    public void service(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        String name = name(request.getPathInfo());
        Resource resource = name == null ? null : resources.get(name);
        if (resource == null) {
            throw new NotFoundException();
        }
        // The MIME type comes from the name's extension. With no servlet context, or an unknown
        // extension, application/octet-stream is used.
        String type = request.getServletContext() == null ? null : request.getServletContext().getMimeType(name);
        response.setContentType(type == null ? DEFAULT_CONTENT_TYPE : type);
        try (InputStream in = resource.inputStream()) {
            // Only the resource stream is closed here; the response output stream is left open.
            in.transferTo(response.getOutputStream());
        }
    }

    /**
     * The resources have no constraint of their own: the route's apply
     */
    @Override
    public AuthorizationConstraint getConstraint(final HttpServletRequest request) throws ServletException, IOException {
        return USE_DEFAULT_CONSTRAINTS;
    }

    /**
     * @param path the request path below the context path
     * @return the name of the resource, or null when the path is not below the base path
     */
    private String name(final String path) {
        String relative = path == null ? "" : path;
        // Any number of leading slashes is dropped, so "//x" and "/x" both give "x".
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        // With an empty base path, every path is resolved from the root of the resource set.
        if (!basePath.isEmpty()) {
            // The base path on its own, with no trailing slash, serves index.html.
            if (relative.equals(basePath)) {
                relative = "";
            } else if (relative.startsWith(basePath + "/")) {
                relative = relative.substring(basePath.length() + 1);
            } else {
                return null;
            }
        }
        // An empty name or one ending in "/" gets index.html, e.g. "docs/" gives "docs/index.html"
        // and "" gives "index.html".
        return relative.isEmpty() || relative.endsWith("/") ? relative + INDEX : relative;
    }

    private static String trim(final String path) {
        String trimmed = path == null ? "" : path;
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    private static final String INDEX = "index.html";
    private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";
}
