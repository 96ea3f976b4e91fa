package oracle.dbtools.http.cors;

import jakarta.inject.Inject;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.uri.Origins;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;

/**
 * Checks the {@code Origin} of a request against the cross origin rules of its resource. A
 * request without an Origin, or from the server's own origin, is always allowed; otherwise the
 * policy must allow cross origin requests, and when the resource lists origins (or names a setting
 * that lists them) the request's origin must be one of them.
 */
@Provides
@ApplicationScoped
public class CrossOriginRequests {

    @Inject
    CrossOriginRequests() {
    }

    /**
     * @param constraints the rules of the resource
     * @param request the request
     * @throws ForbiddenException when the request's origin is not allowed
     */
    public void validateRequest(final CrossOriginSharingConstraints constraints, final HttpServletRequest request)
            throws ForbiddenException {
        if (!isAllowed(constraints, request)) {
            throw new CORSAccessDeniedException(request.getRequestURI());
        }
    }

    /**
     * @param constraints the rules of the resource
     * @param request the request
     * @return true when the request's origin is allowed
     */
    boolean isAllowed(final CrossOriginSharingConstraints constraints, final HttpServletRequest request) {
        // The origin is normalized so that differently spelled forms compare equal. A null result
        // means there is no origin, and the request is allowed.
        String origin = Origins.normalize(request.getHeader(HttpHeader.ORIGIN.text()));
        if (origin == null || origin.equals(ownOrigin(request))) {
            return true;
        }
        // A resource with no cross origin rules allows every origin.
        if (constraints == null) {
            return true;
        }
        // DENY refuses every foreign origin, even when origins are listed.
        if (constraints.policy() == CrossOriginSharingPolicy.DENY) {
            return false;
        }
        Set<String> allowed = new LinkedHashSet<>();
        if (constraints.allowedOrigins() != null) {
            for (String o : constraints.allowedOrigins()) {
                allowed.add(Origins.normalize(o));
            }
        }
        for (String o : dynamicOrigins(constraints.dynamicAllowedOriginsSource(), request)) {
            allowed.add(Origins.normalize(o));
        }
        // If neither source yields an origin, every origin is allowed. Once any origin is listed,
        // only listed origins pass.
        return allowed.isEmpty() || allowed.contains(origin);
    }

    private static String[] dynamicOrigins(final String setting, final HttpServletRequest request) {
        if (NullOrEmpty.nullOrEmpty(setting)) {
            return new String[0];
        }
        Services scope = (Services) request.getAttribute(Services.SERVICES_ATTRIBUTE);
        // Without a request scope or an available SecureConfiguration, the setting adds nothing.
        // If the static list is also empty, every origin is then allowed.
        if (scope == null || !scope.select(SecureConfiguration.class).isAvailable()) {
            return new String[0];
        }
        return Text.commaDelimited(scope.acquire(SecureConfiguration.class).get(setting));
    }

    private static String ownOrigin(final HttpServletRequest request) {
        UriRequest uri = UriRequest.uriRequest(request);
        return Origins.normalize(uri.getScheme() + "://" + uri.getServerName() + ":" + uri.getServerPort());
    }
}
