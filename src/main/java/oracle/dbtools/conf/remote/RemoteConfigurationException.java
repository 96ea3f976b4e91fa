package oracle.dbtools.conf.remote;

import java.io.IOException;
import java.net.SocketTimeoutException;

import oracle.dbtools.web.client.WebRequest;
import oracle.dbtools.web.client.WebResponse;

/**
 * The remote configuration endpoint could not be read: it answered with an error status, or did
 * not answer in time.
 */
public class RemoteConfigurationException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * @param response the error response
     */
    public RemoteConfigurationException(final WebResponse response) {
        super("The remote configuration endpoint answered: " + response);
    }

    /**
     * @param request the request
     * @param timeout the timeout
     */
    public RemoteConfigurationException(final WebRequest request, final SocketTimeoutException timeout) {
        super("The remote configuration endpoint did not answer in time: " + request.method() + " " + request.requestUri(), timeout);
    }
}
