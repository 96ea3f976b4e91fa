/*
 * Runs as a dispatch hook ordered by DispatchHookOrder.AUTHORIZATION_CONSTRAINTS. Before the
 * servlet runs, it chooses one authorization constraint and attaches it to the request through
 * RequestAuthorization, then hands on the request that call returns. AuthorizationDispatchHook
 * later checks the request against what was attached, so this hook has to run before it.
 */
package oracle.dbtools.http.auth;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.dispatch.hooks.DispatchHookOrder;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.servlet.HasDynamicAuthorization;

/**
 * Puts on the request the constraint it must meet: the servlet's own, when it has one, else the
 * one the registered authorization providers give for the request (e.g. the route's privilege).
 */
@Provides
@Priority(DispatchHookOrder.AUTHORIZATION_CONSTRAINTS)
public class AuthorizationConstraintsDispatchHook implements DispatchHook {
    private final RequestAuthorization authorization;

    @Inject
    AuthorizationConstraintsDispatchHook(final RequestAuthorization authorization) {
        this.authorization = authorization;
    }

    @Override
    public HttpServletRequest before(final Servlet servlet, final HttpServletRequest request, final HttpServletResponse response)
            throws ServletResponseException, IOException {
        // Stays null unless the servlet supplies a constraint of its own.
        AuthorizationConstraint constraint = null;
        if (servlet instanceof HasDynamicAuthorization) {
            try {
                constraint = ((HasDynamicAuthorization) servlet).getConstraint(request);
            } catch (ServletException e) {
                // A ServletException from the servlet's own lookup is wrapped as an internal
                // server error rather than passed up.
                throw new InternalServerException(e);
            }
        }
        // Both null and the USE_DEFAULT_CONSTRAINTS marker fall back to the request-wide
        // constraint; the marker is compared by identity.
        if (constraint == null || constraint == HasDynamicAuthorization.USE_DEFAULT_CONSTRAINTS) {
            constraint = authorization.authorizationConstraint(request);
        }
        // The constraint can still be null here, when neither the servlet nor the providers give
        // one; addConstraint receives it as it is.
        return authorization.addConstraint(request, constraint);
    }
}
