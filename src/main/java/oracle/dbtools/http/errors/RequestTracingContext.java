package oracle.dbtools.http.errors;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.identifiers.TenantIdentifier;

/**
 * What identifies a request in logs and traces: its ECID, and the tenant once URL mapping has
 * found it.
 */
public final class RequestTracingContext {
    private final ECID ecid;
    private final String method;
    private final String uri;
    /**
     * Volatile because the tenant is recorded after construction, once URL mapping finds it; a
     * thread reading it later sees the last value written.
     */
    private volatile TenantIdentifier tenant;

    private RequestTracingContext(final ECID ecid, final String method, final String uri) {
        this.ecid = ecid;
        this.method = method;
        this.uri = uri;
    }

    /**
     * @param request the request
     * @param ecid its execution context id
     * @return the context of the request
     */
    public static RequestTracingContext from(final HttpServletRequest request, final ECID ecid) {
        // Method and URI are read once here, so the context keeps the values the request had when
        // it was created.
        return new RequestTracingContext(ecid, request.getMethod(), request.getRequestURI());
    }

    public ECID ecid() {
        return ecid;
    }

    /**
     * The tenant of the request, once known
     * @return the tenant, or empty
     */
    public Optional<TenantIdentifier> tenant() {
        return Optional.ofNullable(tenant);
    }

    /**
     * Records the tenant the request was mapped to
     * @param tenant the tenant
     */
    public void tenant(final TenantIdentifier tenant) {
        this.tenant = tenant;
    }

    @Override
    public String toString() {
        return method + " " + uri + " ecid=" + ecid + (tenant == null ? "" : " tenant=" + tenant);
    }
}
