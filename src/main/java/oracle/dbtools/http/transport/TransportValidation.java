package oracle.dbtools.http.transport;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.settings.HttpSettings;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;

/**
 * Decides whether a request came over a secure transport: the connection is HTTPS, or a proxy
 * that ended HTTPS says so with the {@code security.httpsHeaderCheck} header ({@code name: value}).
 * With {@code security.verifySSL} false, or on a server with no HTTPS (the standalone server then
 * sets the {@code security.verifySSL} context attribute to false), every request counts as secure.
 */
@Provides
@ApplicationScoped
public class TransportValidation {
    private final boolean verify;
    private final String headerName;
    private final String headerValue;

    @Inject
    TransportValidation(@Named(HttpSettings.VERIFY_SSL) final boolean verify,
            @Optional @Named(HttpSettings.HTTPS_HEADER_CHECK) final String headerCheck) {
        this.verify = verify;
        // E.g. "X-Forwarded-Proto: https" gives name "X-Forwarded-Proto" and value "https", both
        // trimmed. A setting with no colon disables the header check.
        int colon = NullOrEmpty.nullOrEmpty(headerCheck) ? -1 : headerCheck.indexOf(':');
        this.headerName = colon < 0 ? null : headerCheck.substring(0, colon).trim();
        this.headerValue = colon < 0 ? null : headerCheck.substring(colon + 1).trim();
    }

    /**
     * @param request a request
     * @return true if it came over HTTPS
     */
    public boolean isSecure(final HttpServletRequest request) {
        if (request.isSecure()) {
            return true;
        }
        // headerValue is set whenever headerName is. An absent header is null, which never
        // matches.
        return headerName != null && headerValue.equalsIgnoreCase(request.getHeader(headerName));
    }

    /**
     * @param policy the transport a resource requires
     * @param request a request for it
     * @throws ForbiddenException when the resource requires HTTPS and the request is not secure
     */
    public void validate(final TransportPolicy policy, final HttpServletRequest request) throws ForbiddenException {
        // Only a SECURE policy is enforced. Any other policy passes.
        if (policy == TransportPolicy.SECURE && verify(request) && !isSecure(request)) {
            throw new ForbiddenException(Reason.reason("transport", HttpMessages.from("InsecureTransport")));
        }
    }

    private boolean verify(final HttpServletRequest request) {
        // Only an explicit Boolean.FALSE context attribute turns checking off. An absent or true
        // attribute keeps the setting.
        return verify && !Boolean.FALSE.equals(request.getServletContext().getAttribute(HttpSettings.VERIFY_SSL));
    }
}
