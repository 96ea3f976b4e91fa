package oracle.dbtools.http.versioning;

import oracle.dbtools.http.servlet.UriRequest;

/**
 * Describes a versioned API: which version of it a request addresses.
 */
public interface APIDescription {
    /**
     * @param uri the request URI
     * @return the version the request addresses, or null
     */
    APIVersion version(UriRequest uri);
}
