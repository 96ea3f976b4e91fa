package oracle.dbtools.web.client;

import java.io.IOException;

/**
 * Credentials a {@link WebClient} adds to each request it sends.
 */
public interface WebClientCredential {
    /**
     * Add the credentials to a request
     * @param request the request
     * @return the request
     * @throws IOException if the credentials cannot be obtained
     */
    WebRequest.Builder configure(WebRequest.Builder request) throws IOException;
}
