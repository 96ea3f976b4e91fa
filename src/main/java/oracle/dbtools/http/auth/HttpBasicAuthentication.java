package oracle.dbtools.http.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.HeaderCallback;
import oracle.dbtools.auth.HttpServletRequestCallback;
import oracle.dbtools.auth.domain.IdentityDomainCallback;
import oracle.dbtools.http.HttpHeader;

/**
 * Answers the callbacks of authenticators from a request: the user name and password of its
 * {@code Authorization: Basic} header (null when it has none), the value of any header, the request
 * itself and the identity domain the request is mapped to.
 */
public class HttpBasicAuthentication extends CallbackHandlerBase {
    private final HttpServletRequest request;

    /**
     * @param request the request being authenticated
     */
    public HttpBasicAuthentication(final HttpServletRequest request) {
        // No parent, so a callback not answered below makes handle throw
        // UnsupportedCallbackException.
        super(null);
        this.request = request;
    }

    @Override
    protected boolean handle(final Callback callback) {
        if (callback instanceof NameCallback) {
            // The credentials are decoded again for each callback. With missing or bad Basic
            // credentials, the name and password are set to null rather than failing.
            String[] credentials = credentials();
            ((NameCallback) callback).setName(credentials == null ? null : credentials[0]);
        } else if (callback instanceof PasswordCallback) {
            String[] credentials = credentials();
            ((PasswordCallback) callback).setPassword(credentials == null ? null : credentials[1].toCharArray());
        } else if (callback instanceof HeaderCallback) {
            HeaderCallback header = (HeaderCallback) callback;
            header.setValue(request.getHeader(header.getHeader()));
        } else if (callback instanceof HttpServletRequestCallback) {
            ((HttpServletRequestCallback) callback).setRequest(request);
        } else if (callback instanceof IdentityDomainCallback) {
            ((IdentityDomainCallback) callback).setIdentityDomain(IdentityDomains.instance().identityDomain(request));
        } else {
            return false;
        }
        return true;
    }

    /**
     * @return the user name and password of the Basic credentials, or null when the request has
     *         none or they are not valid base64 of {@code name:password}
     */
    private String[] credentials() {
        String header = request.getHeader(HttpHeader.AUTHORIZATION.text());
        // The scheme match ignores case, so "basic " also works. A header that is only "Basic " or
        // shorter has no credentials.
        if (header == null || header.length() <= BASIC.length() || !header.regionMatches(true, 0, BASIC, 0, BASIC.length())) {
            return null;
        }
        String decoded;
        try {
            // trim allows extra spaces after the scheme. Invalid base64 counts as no credentials.
            decoded = new String(Base64.getDecoder().decode(header.substring(BASIC.length()).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Splits at the first colon, so a password may contain colons: "user:a:b" gives "user" and
        // "a:b". A user name cannot contain one.
        int colon = decoded.indexOf(':');
        if (colon < 0) {
            return null;
        }
        return new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) };
    }

    private static final String BASIC = "Basic ";
}
