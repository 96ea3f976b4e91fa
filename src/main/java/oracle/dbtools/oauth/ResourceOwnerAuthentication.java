package oracle.dbtools.oauth;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.auth.HttpBasicAuthentication;

/**
 * The credentials of the resource owner of a password grant: the username and password form
 * fields of the request; the other callbacks (headers, the request, its identity domain) are
 * answered from the request.
 */
public final class ResourceOwnerAuthentication extends ResourceOwnerCredentialsHandler {

    public ResourceOwnerAuthentication(final HttpServletRequest request) {
        // The request is wrapped as HTTP Basic authentication, on which the credentials handler
        // builds.
        super(new HttpBasicAuthentication(request));
    }
}
