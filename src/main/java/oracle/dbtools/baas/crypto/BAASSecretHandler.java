package oracle.dbtools.baas.crypto;

/**
 * Credentials of an outside service, built from a secret stored for the project. Only the
 * identity-cloud handler serves the access token, client id and domain.
 */
public interface BAASSecretHandler {
    /**
     * These defaults throw, so only handlers that override them serve these values.
     */
    default String getAccessToken() {
        throw new UnsupportedOperationException("getAccessToken");
    }

    default String getClientId() {
        throw new UnsupportedOperationException("getClientId");
    }

    default String getDomainURL() {
        throw new UnsupportedOperationException("getDomainURL");
    }
}
