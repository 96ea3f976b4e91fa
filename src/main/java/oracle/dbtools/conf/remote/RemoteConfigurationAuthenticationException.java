package oracle.dbtools.conf.remote;

import oracle.dbtools.web.client.WebResponse;

/**
 * The remote configuration endpoint refused the server's credentials (401 or 403).
 */
public class RemoteConfigurationAuthenticationException extends RemoteConfigurationException {
    private static final long serialVersionUID = 1L;

    /**
     * @param response the refusal
     */
    public RemoteConfigurationAuthenticationException(final WebResponse response) {
        // Only the type differs from RemoteConfigurationException, so callers can catch credential
        // refusals on their own.
        super(response);
    }
}
