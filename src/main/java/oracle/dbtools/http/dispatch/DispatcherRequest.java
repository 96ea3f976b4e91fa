package oracle.dbtools.http.dispatch;

import java.util.Objects;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.InstanceLocator;

/**
 * The key under which the dispatcher chosen for a request is cached: what routing depends on
 * (method, context path, path, mapped schema and tenant). It keeps the locator and request of the
 * call that made it, but they play no part in equality.
 */
public final class DispatcherRequest {
    /** Request attribute naming the schema alias the request was mapped to */
    public static final String MAPPED_SCHEMA_ALIAS = DispatcherRequest.class.getName() + ".mappedSchemaAlias";
    /** Request attribute identifying the tenant mapping of the request */
    public static final String TARGET_TENANT_MAPPING_IDENTIFIER = DispatcherRequest.class.getName() + ".targetTenantMappingIdentifier";

    /**
     * The locator and request are kept for the code that resolves the dispatcher. They are left
     * out of equals and hashCode, so keys from different requests to the same route match.
     */
    final InstanceLocator locator;
    final ServletRequest request;
    private final String method;
    private final String contextPath;
    private final String path;
    private final Object schemaAlias;
    private final Object tenant;

    private DispatcherRequest(final InstanceLocator locator, final ServletRequest request) {
        this.locator = locator;
        this.request = request;
        // A request that is not an HttpServletRequest fails here with a ClassCastException.
        HttpServletRequest req = (HttpServletRequest) request;
        UriRequest uri = UriRequest.uriRequest(req);
        // The values are read once, so later changes to the request or its attributes do not alter
        // the key.
        this.method = req.getMethod();
        this.contextPath = uri.getContextPath();
        this.path = uri.getPathInfo();
        // Either attribute may be null, and Objects.equals treats two nulls as equal.
        this.schemaAlias = request.getAttribute(MAPPED_SCHEMA_ALIAS);
        this.tenant = request.getAttribute(TARGET_TENANT_MAPPING_IDENTIFIER);
    }

    /**
     * @param locator locator of the request's scope
     * @param request the request
     * @return the builder
     */
    public static Builder builder(final InstanceLocator locator, final ServletRequest request) {
        return new Builder(locator, request);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DispatcherRequest)) {
            return false;
        }
        DispatcherRequest other = (DispatcherRequest) obj;
        // Any difference in the five values gives a separate cache entry. For example, GET and
        // HEAD on the same path do not share one.
        return Objects.equals(method, other.method) && Objects.equals(contextPath, other.contextPath)
                && Objects.equals(path, other.path) && Objects.equals(schemaAlias, other.schemaAlias)
                && Objects.equals(tenant, other.tenant);
    }

    @Override
    public int hashCode() {
        // This uses the same five fields as equals, as a hash key requires.
        return Objects.hash(method, contextPath, path, schemaAlias, tenant);
    }

    @Override
    public String toString() {
        // The path follows the context path directly. Example: "/ords" + "/hr/emp" gives
        // "/ords/hr/emp".
        return "DispatcherRequest [" + method + " " + contextPath + path + ", schema=" + schemaAlias + ", tenant=" + tenant + "]";
    }

    /**
     * Builds a key
     */
    public static final class Builder {
        private final InstanceLocator locator;
        private final ServletRequest request;

        private Builder(final InstanceLocator locator, final ServletRequest request) {
            this.locator = locator;
            this.request = request;
        }

        /**
         * Each call reads the request as it is at that moment.
         */
        public DispatcherRequest build() {
            return new DispatcherRequest(locator, request);
        }
    }
}
