/*
 * Answers OPTIONS requests for routes that matched on path but not on method. PatternDispatchScore
 * marks such scores with HasAllowedMethods, and a route that matched on its method too scores
 * without that interface and falls through to its handler. For a marked score, the route's methods
 * plus OPTIONS are collected into a sorted set and thrown as the private Options exception. Its
 * service method writes the Allow header and lets the superclass produce the 200 response.
 */
package oracle.dbtools.http.dispatch.hooks;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.dispatch.HasAllowedMethods;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Answers an {@code OPTIONS} request for a route that does not handle OPTIONS itself: 200 with an
 * {@code Allow} header listing the route's methods.
 */
@Provides
@Priority(DispatchHookOrder.OPTIONS_METHOD)
public class OptionsMethodDispatchHook extends DispatchHookBase implements DispatchHook {

    @Inject
    OptionsMethodDispatchHook() {
    }

    @Override
    public HttpServletRequest before(final Servlet servlet, final HttpServletRequest request, final HttpServletResponse response)
            throws ServletResponseException, IOException {
        DispatchScore score = score(request);
        // The request method string is compared with the OPTIONS constant, so any other method
        // passes straight on.
        if (HttpMethod.OPTIONS.equals(request.getMethod()) && score instanceof HasAllowedMethods) {
            // A TreeSet sorts and de-duplicates the methods, so a route allowing POST and GET is
            // answered with "GET, OPTIONS, POST". Adding OPTIONS when it is already listed changes
            // nothing.
            Set<String> allowed = new TreeSet<>(((HasAllowedMethods) score).allowedMethods());
            allowed.add(HttpMethod.OPTIONS.method());
            // The answer is thrown rather than returned so that later hooks and the servlet never
            // run for this request.
            throw new Options(allowed);
        }
        return request;
    }

    /**
     * The answer to an OPTIONS request: 200, no body, the allowed methods
     */
    private static final class Options extends ServletResponseException {
        private static final long serialVersionUID = 1L;
        private final Set<String> allowed;

        Options(final Set<String> allowed) {
            // A 200 is carried by an exception type, with the USER_ERROR kind passed through
            // unchanged.
            super(200, USER_ERROR);
            this.allowed = allowed;
        }

        @Override
        public boolean service(final ServletRequest request, final ServletResponse response) throws ServletException, IOException {
            ((HttpServletResponse) response).setHeader(HttpHeader.ALLOW.text(), String.join(", ", allowed));
            // The header is set before delegating so that it is already present when the
            // superclass writes the response.
            return super.service(request, response);
        }
    }
}
