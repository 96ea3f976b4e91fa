/*
 * Runs as a dispatch hook at DispatchHookOrder.AUTHORIZATION, after the hooks that attach
 * constraints, and leaves the whole check to RequestAuthorization.
 */
package oracle.dbtools.http.auth;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.dispatch.hooks.DispatchHookOrder;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Authorizes the request against the constraints the earlier hooks put on it; an unauthorized
 * request ends here (401).
 */
@Provides
@Priority(DispatchHookOrder.AUTHORIZATION)
public class AuthorizationDispatchHook implements DispatchHook {
    /**
     * Same service type that AuthorizationConstraintsDispatchHook uses to attach the constraints
     * checked here.
     */
    private final RequestAuthorization authorization;

    @Inject
    AuthorizationDispatchHook(final RequestAuthorization authorization) {
        this.authorization = authorization;
    }

    @Override
    public HttpServletRequest before(final Servlet servlet, final HttpServletRequest request, final HttpServletResponse response)
            throws ServletResponseException, IOException {
        // Whatever request authorize returns is what this hook hands back; the hook adds no check
        // of its own.
        return authorization.authorize(request, response);
    }
}
