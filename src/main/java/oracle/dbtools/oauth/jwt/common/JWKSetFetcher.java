package oracle.dbtools.oauth.jwt.common;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;

import oracle.dbtools.plugin.api.conf.TimeDuration;

/**
 * Implementations must connect only to validatedAddresses, read at most maxReadSize bytes and
 * report the HTTP status, throwing IOException when no address works.
 */
interface JWKSetFetcher {
    /**
     * Fetch JWKs
     * @param jwkUri
     * @param validatedAddresses
     * @param maxReadSize
     * @param connectionTimeout
     * @param readTimeout
     * @return
     * @throws IOException 
     */
    JWKSetFetchResult fetch(URI jwkUri, InetAddress[] validatedAddresses, int maxReadSize, TimeDuration connectionTimeout, TimeDuration readTimeout) throws IOException;
}
