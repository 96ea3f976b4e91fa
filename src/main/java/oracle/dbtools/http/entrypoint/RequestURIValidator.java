package oracle.dbtools.http.entrypoint;

import oracle.dbtools.common.uri.WebURI;
import oracle.dbtools.common.util.URIs;

/**
 * Refuses request URIs that are not valid URIs, e.g. with characters that must be escaped, before
 * anything parses them further.
 */
class RequestURIValidator {

    /**
     * @param uri the request URI
     * @throws URIs.IllegalURIException when it is not a valid URI
     */
    void validate(final WebURI uri) throws URIs.IllegalURIException {
        // The converted URI is discarded; the call is made only for the exception it throws on an
        // invalid URI.
        uri.toURI();
    }
}
