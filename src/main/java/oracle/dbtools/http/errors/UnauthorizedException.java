package oracle.dbtools.http.errors;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * The request needs credentials it does not have (401). Each challenge becomes a
 * {@code WWW-Authenticate} header; the HTML error page also offers a sign-in link.
 */
public class UnauthorizedException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    private final transient AuthenticationChallenge[] challenges;

    public UnauthorizedException(final Throwable cause, final AuthenticationChallenge[] challenges, final Reason... reasons) {
        super(401, USER_ERROR, cause, reasons);
        // Null becomes an empty array so service() can loop without a check. A given array is kept
        // as is, not copied.
        this.challenges = challenges == null ? new AuthenticationChallenge[0] : challenges;
    }

    /**
     * The challenges sent to the client
     * @return the challenges, possibly none
     */
    public AuthenticationChallenge[] challenges() {
        return challenges;
    }

    @Override
    public boolean service(final ServletRequest request, final ServletResponse response) throws ServletException, IOException {
        // addHeader sends one WWW-Authenticate header per challenge rather than replacing the
        // previous one.
        for (AuthenticationChallenge challenge : challenges) {
            ((HttpServletResponse) response).addHeader(HttpHeader.WWW_AUTHENTICATE.text(), challenge.toString());
        }
        // The parent sets 401 and returns false, so the renderer still writes the body.
        return super.service(request, response);
    }
}
