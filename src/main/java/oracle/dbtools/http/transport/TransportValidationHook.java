/*
 * A dispatch hook, run at the TRANSPORT_VALIDATION priority, that checks each request's transport
 * before it is handled: it looks up the request's dispatch score and hands the score's transport
 * policy, with the request, to TransportValidation, and returns the request unchanged when no
 * exception is thrown.
 */
package oracle.dbtools.http.transport;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.dispatch.HasCommonMetaData;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.dispatch.hooks.DispatchHookBase;
import oracle.dbtools.http.dispatch.hooks.DispatchHookOrder;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Refuses requests over plain HTTP to routes that require a secure transport, which includes every
 * route that requires a privilege (403).
 */
@Provides
@Priority(DispatchHookOrder.TRANSPORT_VALIDATION)
public class TransportValidationHook extends DispatchHookBase implements DispatchHook {
    private final TransportValidation transport;

    @Inject
    TransportValidationHook(final TransportValidation transport) {
        this.transport = transport;
    }

    @Override
    public HttpServletRequest before(final Servlet servlet, final HttpServletRequest request, final HttpServletResponse response)
            throws ServletResponseException, IOException {
        DispatchScore score = score(request);
        // A score without common metadata carries no transport policy, so such a request passes
        // unchecked.
        if (score instanceof HasCommonMetaData) {
            // validate throws only when the policy is SECURE, verification is on for this server,
            // and the request is neither HTTPS nor marked by the configured proxy header.
            transport.validate(((HasCommonMetaData) score).common().transport(), request);
        }
        return request;
    }
}
