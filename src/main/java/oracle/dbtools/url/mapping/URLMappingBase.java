package oracle.dbtools.url.mapping;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.servlet.ServletRequests;

/**
 * Base of the {@link URLMapping}s. A request is resolved to the most specific mapping, which
 * handles it in a scope enclosed by the request's scope: {@link #addServices} binds the mapping's
 * services there, {@link #modify(ServletRequest)} adjusts the request, the mapper maps its context
 * path, and the chain goes on. The scope, with what it holds, is closed when the chain returns.
 */
public abstract class URLMappingBase implements URLMapping {
    private final RequestMapper mapper;

    protected URLMappingBase(final RequestMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public RequestMapper mapper() {
        return mapper;
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        // resolve may hand back a more specific mapping than this one; null means no mapping
        // serves the request, which is answered as not found.
        final URLMapping resolved = resolve(request);
        if (resolved == null) {
            throw new NotFoundException();
        }
        // A base mapping is serviced directly, so resolve is not asked again; any other mapping
        // gets the request through its own doFilter.
        if (resolved instanceof URLMappingBase) {
            ((URLMappingBase) resolved).service(request, response, chain);
        } else {
            resolved.doFilter(request, response, chain);
        }
    }

    @Override
    public URLMapping resolve(final ServletRequest request) throws TargetNotAvailableException {
        return this;
    }

    @Override
    public URLMapping refresh() {
        return this;
    }

    /**
     * Start a modified copy of this mapping
     * @return the builder
     */
    public abstract BuilderBase modify();

    /**
     * Bind the services of this mapping in the scope a request is handled in
     * @param request the request, not yet mapped
     * @param services the scope
     */
    protected void addServices(final ServletRequest request, final Services.Builder services) {
    }

    /**
     * Adjust a request before it is mapped; it carries the mapping's scope already
     * @param request the request
     * @return the adjusted request
     */
    protected ServletRequest modify(final ServletRequest request) {
        return request;
    }

    /**
     * Replace an error response raised while the mapped request was handled
     * @param request the request, carrying the mapping's scope
     * @param e the error
     * @return the error to raise
     */
    protected ServletResponseException onServletResponseException(final ServletRequest request, final ServletResponseException e) {
        return e;
    }

    /**
     * @param request a request
     * @return the scope of services the request is handled in
     */
    protected Services services(final ServletRequest request) {
        return ServletRequests.getInstance().services(request);
    }

    private void service(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        // The request must be an HttpServletRequest; any other kind fails here with
        // ClassCastException.
        final HttpServletRequest req = (HttpServletRequest) request;
        // The builder starts from the request's current scope, so the new scope encloses it and
        // addServices only adds to it.
        final Services.Builder builder = services(req).modify();
        addServices(req, builder);
        // The scope is named after this mapping and is closed when the chain returns or throws.
        try (Services scope = builder.build(toString())) {
            final HttpServletRequest scoped = ServletRequests.getInstance().services(req, scope);
            try {
                // modify runs before the mapper, so it sees the request with its context path not
                // yet mapped.
                chain.doFilter(mapper.modified(modify(scoped)), response);
            } catch (final ServletResponseException e) {
                // Only ServletResponseException goes through the hook; other failures propagate
                // unchanged, and the scope is closed either way.
                throw onServletResponseException(scoped, e);
            }
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Mappings are equal only with the same concrete class and an equal mapper; fields a
        // subclass adds are not compared here.
        return obj != null && getClass() == obj.getClass() && Objects.equals(mapper, ((URLMappingBase) obj).mapper);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mapper);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [" + mapper + "]";
    }

    /**
     * Builds a modified {@link URLMapping}.
     */
    public abstract static class BuilderBase {
        private RequestMapper mapper;

        /**
         * @param mapper the mapper of the mapping
         * @return this builder
         */
        public BuilderBase mapper(final RequestMapper mapper) {
            this.mapper = mapper;
            return this;
        }

        /**
         * @return the mapper of the mapping
         */
        protected RequestMapper mapper() {
            return mapper;
        }

        public abstract URLMapping build();
    }
}
