/*
 * A dispatch hook that restricts requests authenticated by a PARBasedPrincipal: before dispatch,
 * it attaches a PARHandlerBindingConstraint through RequestAuthorization, carrying the handler id
 * of the request's dispatch score. Requests with any other principal, or none, are returned
 * unchanged. The @Priority value orders this hook relative to other dispatch hooks.
 */
package oracle.dbtools.rest.resource.jdbc;

import jakarta.inject.Inject;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.PARBasedPrincipal;
import oracle.dbtools.auth.PARHandlerBindingConstraint;
import oracle.dbtools.http.auth.RequestAuthorization;
import oracle.dbtools.http.dispatch.HasHandlerIdentity;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.dispatch.hooks.DispatchHookBase;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
@Priority(Integer.MAX_VALUE - 8)
public class PARHandlerBindingDispatchHook extends DispatchHookBase implements DispatchHook {

	private final RequestAuthorization auth;

	@Inject
	public PARHandlerBindingDispatchHook(final RequestAuthorization auth) {
		this.auth = auth;
	}

	// For a PAR-based principal, REST handling is constrained to the handler ID of the dispatched request.

	@Override
	public HttpServletRequest before(final Servlet servlet, final HttpServletRequest request,
			final HttpServletResponse response) throws ServletResponseException, IOException {

		final Principal principal = request.getUserPrincipal();
		if (principal instanceof PARBasedPrincipal) {
			return this.auth.addConstraint(request, new PARHandlerBindingConstraint(handlerId(request)));
		}
		return request;
	}

	/**
	 * Returns the handler id only when the dispatch score implements HasHandlerIdentity; otherwise
	 * it returns null, and the constraint is then built with a null id.
	 */
	private Number handlerId(final HttpServletRequest request) {
		final Object dispatchScore = score(request);
		if (dispatchScore instanceof HasHandlerIdentity) {
			return ((HasHandlerIdentity) dispatchScore).handlerId();
		}
		return null;
	}

}
