package oracle.dbtools.http.entrypoint;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.dispatch.ChosenDispatcher;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.dispatch.AllowedMethodsScore;
import oracle.dbtools.http.dispatch.DispatchableServletsChooser;
import oracle.dbtools.http.dispatch.HasAllowedMethods;
import oracle.dbtools.http.dispatch.HasCommonMetaData;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.dispatch.hooks.DispatchHookBase;
import oracle.dbtools.http.dispatch.hooks.DispatchHooks;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletAdaptor;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.ImmutableHttpServletRequest;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The end of the filter chain: chooses the servlet for the request, runs the dispatch hooks and
 * hands the request to the servlet. No servlet gives 404, a disabled one too; a route that exists
 * but not for the request's method gives 405 (a HEAD request is served by the route's GET).
 */
@Provides
public class Dispatcher {
    private final DispatchableServletsChooser chooser;
    private final HttpRequests requests;
    private final ServletRequests scopes;

    @Inject
    Dispatcher(final DispatchableServletsChooser chooser, final HttpRequests requests, final ServletRequests scopes) {
        this.chooser = chooser;
        this.requests = requests;
        this.scopes = scopes;
    }

    /**
     * @param request the request, carrying its scope of services
     * @param response the response
     * @throws ServletException if the request cannot be handled
     * @throws IOException if reading or writing fails
     */
    public void service(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        ChosenDispatcher<ServletRequest> chosen = chooser.choose(request);
        // No dispatcher and a dispatcher whose score does not match both give 404.
        if (chosen.dispatcher() == null || !chosen.score().isMatch()) {
            throw new NotFoundException();
        }
        DispatchableServlet dispatcher = (DispatchableServlet) chosen.dispatcher();
        Servlet servlet = dispatcher instanceof Servlet ? (Servlet) dispatcher : null;
        if (dispatcher instanceof DispatchableServletAdaptor) {
            DispatchableServletAdaptor adaptor = (DispatchableServletAdaptor) dispatcher;
            // Checked per request, before anything else runs, so a disabled route looks the same
            // as a missing one.
            if (adaptor.metadata().isDisabled(request)) {
                throw new NotFoundException();
            }
            servlet = adaptor.servlet();
        } else if (servlet != null) {
            // a servlet that dispatches itself is initialised like an adapted one
            synchronized (servlet) {
                // The lock makes init run once even when requests arrive together; with no config
                // from the services the servlet stays uninitialised and is checked again on the
                // next request.
                if (servlet.getServletConfig() == null) {
                    ServletConfig config = scopes.services(request).acquire(DispatchableServletDependencies.class).servletConfig();
                    if (config != null) {
                        servlet.init(config);
                    }
                }
            }
        }
        DispatchScore score = chosen.score();
        // A handler present means HEAD is served by the GET score; otherwise a score with allowed
        // methods means the method is wrong, giving 405, except for OPTIONS, which goes on to the
        // OPTIONS hook.
        if (score instanceof AllowedMethodsScore && ((AllowedMethodsScore) score).getHandler().isPresent()) {
            // HEAD on a route that has GET
            score = ((AllowedMethodsScore) score).getHandler().get();
        } else if (score instanceof HasAllowedMethods && !HttpMethod.OPTIONS.equals(request.getMethod())) {
            throw new MethodNotAllowedException(((HasAllowedMethods) score).allowedMethods());
        }
        // Set before the hooks run, because they read the score from this attribute; it is the
        // HEAD-adjusted score.
        request.setAttribute(DispatchHookBase.DISPATCH_SCORE_ATTRIBUTE, score);
        Services scope = scopes.services(request);
        HttpServletRequest hooked = scope.acquire(DispatchHooks.class).before(servlet, request, response);
        if (score instanceof HasCommonMetaData) {
            // The route's own hook runs after all shared hooks, on the request they returned.
            DispatchHook routeHook = ((HasCommonMetaData) score).common().hook();
            if (routeHook != null) {
                hooked = routeHook.before(servlet, hooked, response);
            }
        }
        // The servlet always gets an immutable request; one a hook already made immutable is
        // passed as is.
        if (!(hooked instanceof ImmutableHttpServletRequest)) {
            hooked = requests.modify(hooked).build();
        }
        dispatcher.service(score, hooked, response);
    }
}
