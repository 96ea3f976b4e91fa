package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.url.mapping.metadata.MetadataLoader;

/**
 * The handler of the REST services metadata that a request was dispatched to: a handler of a
 * module, or an operation of a REST enabled object.
 */
public final class JDBCChosenResource {
    /**
     * The handler's details are read from the service on each call and not copied.
     */
    private final MetadataLoader.Service service;
    private final RoutePattern pattern;
    private final PaginationMetadata pagination;
    private final boolean editable;

    /**
     * @param service the published service of the handler
     * @param pattern the route pattern the handler is dispatched by
     * @param pagination how its results are paginated
     * @param editable whether the resource may be modified through it
     */
    public JDBCChosenResource(final MetadataLoader.Service service, final RoutePattern pattern,
            final PaginationMetadata pagination, final boolean editable) {
        this.service = service;
        this.pattern = pattern;
        this.pagination = pagination;
        this.editable = editable;
    }

    /**
     * @return the id of the handler
     */
    public Number id() {
        return service.handlerId();
    }

    /**
     * @return the id of the module
     */
    public Number moduleId() {
        return service.moduleId();
    }

    /**
     * @return the HTTP method of the handler
     */
    public String method() {
        // Null when the service has no method.
        return service.method() == null ? null : service.method().name();
    }

    public RoutePattern pattern() {
        return pattern;
    }

    public PaginationMetadata pagination() {
        return pagination;
    }

    public boolean editable() {
        return editable;
    }

    public MetadataLoader.Service service() {
        return service;
    }

    public String sourceType() {
        return service.sourceType();
    }

    /**
     * @return for a REST enabled object the name of the object, else the name of the module
     */
    public String name() {
        // A REST enabled object is one with an object type. Its source holds the object name.
        return service.objectType() != null ? service.source() : service.name();
    }

    /**
     * @return the alias of a REST enabled object, null when none
     */
    public String alias() {
        return service.alias();
    }

    /**
     * @return the type of a REST enabled object (TABLE, VIEW...), null for a module handler
     */
    public String objectType() {
        return service.objectType() == null ? null : service.objectType().name();
    }

    @Override
    public String toString() {
        // Used for logging. method() and sourceType() may print as null.
        return "JDBCChosenResource [" + method() + " " + pattern + ", handler=" + id() + ", sourceType=" + sourceType()
                + "]";
    }
}
