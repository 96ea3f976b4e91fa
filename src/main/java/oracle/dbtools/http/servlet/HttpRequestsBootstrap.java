/*
 * One implementation behind request copying, response wrapping and per-request service lookup. The
 * static INSTANCE is what the interfaces' getInstance methods return, while the container builds
 * its own instance through the injected constructor. Request copies are made through
 * HttpServletRequestBuilder, and services travel on the request as attributes.
 */
package oracle.dbtools.http.servlet;

import jakarta.inject.Inject;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Provides {@link HttpRequests}, {@link HttpResponses} and {@link ServletRequests}; the same
 * instance serves code that is not built by the container.
 */
@Provides({ HttpRequests.class, HttpResponses.class, ServletRequests.class })
@ApplicationScoped
public class HttpRequestsBootstrap implements HttpRequests, HttpResponses, ServletRequests {
    static final HttpRequestsBootstrap INSTANCE = new HttpRequestsBootstrap();

    @Inject
    HttpRequestsBootstrap() {
    }

    @Override
    public HttpServletRequestBuilder modify(final ServletRequest request) {
        // The cast means a request that is not an HttpServletRequest fails with
        // ClassCastException.
        return HttpServletRequestBuilder.builder((HttpServletRequest) request);
    }

    @Override
    public HttpServletResponse normalize(final HttpServletRequest request, final HttpServletResponse response) {
        // A response that is already wrapped is returned as it is, so normalizing twice does not
        // stack wrappers.
        if (response instanceof NormalizedServletResponse) {
            return response;
        }
        return new NormalizedServletResponse(request, response);
    }

    @Override
    public SyntheticHttpResponse response(final HttpServletRequest request) {
        return new SyntheticHttpResponse(request);
    }

    @Override
    public HttpServletRequest services(final HttpServletRequest request, final Services services) {
        // The same Services object is stored under both attribute names, so a lookup through
        // either key finds it. The original request is left untouched and a modified copy is
        // returned.
        return modify(request).addAttribute(Services.SERVICES_ATTRIBUTE, services)
                .addAttribute(InstanceLocator.INSTANCE_LOCATOR_ATTRIBUTE, services).build();
    }

    @Override
    public Services services(final ServletRequest request) {
        // Reads back what the other services method stored; a request without the attribute yields
        // null.
        return (Services) request.getAttribute(Services.SERVICES_ATTRIBUTE);
    }
}
