package oracle.dbtools.http.remote.validate;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.auth.RemoteValidationAuthorizationException;
import oracle.dbtools.http.auth.RequestAuthorization;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.dispatch.hooks.DispatchHookOrder;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Puts on each request, before its other constraints, the remote validation constraint
 * ({@link RemoteValidationProvider}), when the configuration has a validate link: a request that
 * the link refuses then fails authorization with {@link RemoteValidationAuthorizationException}.
 */
@Provides
@Priority(DispatchHookOrder.REMOTE_AUTHORIZATION_CONSTRAINTS)
public class RemoteAuthorizationConstraintsDispatchHook implements DispatchHook {
    private final RequestAuthorization authorization;
    private final RemoteValidationProvider validation;

    @Inject
    RemoteAuthorizationConstraintsDispatchHook(final RequestAuthorization authorization, final RemoteValidationProvider validation) {
        this.authorization = authorization;
        this.validation = validation;
    }

    /**
     * Runs for every request before the servlet; on a cache miss this contacts the validate link.
     */
    @Override
    public HttpServletRequest before(final Servlet servlet, final HttpServletRequest request, final HttpServletResponse response)
            throws ServletResponseException, IOException {
        // constraint() gives null when there is no validate link. The dispatch continues with the
        // request that addConstraint returns, not with the argument.
        return authorization.addConstraint(request, validation.constraint(request));
    }
}
