/*
 * Stand-in for the OCI SDK's authentication details: what the stand-in request signer needs to
 * sign a request with an API signing key.
 */
package com.oracle.bmc.auth;

import java.security.PrivateKey;

/**
 * The API signing key of an OCI user.
 */
public interface AbstractAuthenticationDetailsProvider {
    /**
     * @return the key's identifier: {@code <tenancy OCID>/<user OCID>/<key fingerprint>}
     */
    String getKeyId();

    /**
     * @return the RSA private key
     */
    PrivateKey getPrivateKey();
}
