package oracle.dbtools.http.cors;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.dispatch.hooks.DispatchHookBase;
import oracle.dbtools.http.dispatch.hooks.DispatchHookOrder;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Checks the origin of a cross origin request against the rules of the resource it was dispatched
 * to, and records an allowed origin for {@link CORSResponseFilter}. A preflight request stops here:
 * once its origin passes, {@link CORSPreflightFilter} answers it.
 */
@Provides
@Priority(DispatchHookOrder.CORS_VALIDATION)
public class CORSDispatchHook extends DispatchHookBase implements DispatchHook {
    private final CrossOriginRequests cors;

    @Inject
    CORSDispatchHook(final CrossOriginRequests cors) {
        this.cors = cors;
    }

    @Override
    public HttpServletRequest before(final Servlet servlet, final HttpServletRequest request, final HttpServletResponse response)
            throws ServletResponseException, IOException {
        DispatchScore score = score(request);
        // A score that carries no cross origin rules passes null, and the validator then allows
        // any origin.
        CrossOriginSharingConstraints constraints = score instanceof CrossOriginSharingConstraints
                ? (CrossOriginSharingConstraints) score : null;
        // This throws before anything is recorded, so a denied origin never reaches
        // CORSResponseFilter.
        cors.validateRequest(constraints, request);
        String origin = request.getHeader(HttpHeader.ORIGIN.text());
        if (origin != null) {
            // The origin is recorded exactly as the browser sent it, not in normalized form.
            request.setAttribute(CORSResponseFilter.ALLOWED_ORIGIN_ATTRIBUTE, origin);
        }
        if (CORSPreflightFilter.isPreflight(request)) {
            // This is reached only after validation has passed, so CORSPreflightFilter answers
            // only allowed origins, and the resource itself is never called.
            throw new CORSPreflightFilter.PreflightAccepted();
        }
        return request;
    }
}
