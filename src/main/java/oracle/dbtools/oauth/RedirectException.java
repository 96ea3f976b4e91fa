package oracle.dbtools.oauth;

import oracle.dbtools.http.errors.FoundException;

/**
 * Sends the user agent on to the client's redirect URI (302) with the code or token of an
 * approved authorization request.
 */
public class RedirectException extends FoundException {

    /**
     * Private, so temporaryRedirect is the only way to make one.
     */
    private RedirectException(final String location) {
        super(location);
    }

    /**
     * @param uri the redirect URI with its parameters.
     * @return the exception to throw.
     */
    public static RedirectException temporaryRedirect(final String uri) {
        // Callers pass the full URI, parameters already added.
        return new RedirectException(uri);
    }

    private static final long serialVersionUID = 1L;
}
