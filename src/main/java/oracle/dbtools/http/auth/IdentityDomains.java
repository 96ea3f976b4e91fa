package oracle.dbtools.http.auth;

import java.util.Objects;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Carries the identity domain that a request is mapped to, so that the credentials of the request
 * are authenticated in that domain.
 */
@Provides
public class IdentityDomains {

    /**
     * Request attribute holding the {@link IdentityDomain} of the request
     */
    public static final String IDENTITY_DOMAIN_ATTRIBUTE = IdentityDomain.class.getName();

    /**
     * @return the shared instance
     */
    public static IdentityDomains instance() {
        return INSTANCE;
    }

    /**
     * @param request a request
     * @param identityDomain the identity domain the request is mapped to, {@link IdentityDomain#none()} for none
     * @return a copy of the request carrying the identity domain
     */
    public HttpServletRequest validateAndAddIdentityDomain(final ServletRequest request, final IdentityDomain identityDomain) {
        // Null is refused at once; IdentityDomain.none() is the value for a request mapped to no
        // domain.
        Objects.requireNonNull(identityDomain, "identityDomain");
        return HttpRequests.getInstance().modify(request).addAttribute(IDENTITY_DOMAIN_ATTRIBUTE, identityDomain).build();
    }

    /**
     * @param request a request
     * @return the identity domain the request carries, else the one bound in its scope, else
     *         {@link IdentityDomain#none()}
     */
    public IdentityDomain identityDomain(final HttpServletRequest request) {
        // An attribute set by validateAndAddIdentityDomain wins over the scope's binding. An
        // attribute of any other type under this name is ignored.
        Object domain = request.getAttribute(IDENTITY_DOMAIN_ATTRIBUTE);
        if (domain instanceof IdentityDomain) {
            return (IdentityDomain) domain;
        }
        // The request may have no scope, hence the null check.
        Services scope = ServletRequests.getInstance().services(request);
        // acquire is only called once the scope reports a binding; otherwise the lookup falls
        // through to none(), so this never returns null.
        if (scope != null && scope.select(IdentityDomain.class).isAvailable()) {
            return scope.acquire(IdentityDomain.class);
        }
        return IdentityDomain.none();
    }

    private static final IdentityDomains INSTANCE = new IdentityDomains();
}
