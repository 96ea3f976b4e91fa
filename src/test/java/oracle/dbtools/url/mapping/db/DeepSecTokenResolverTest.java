/*
 * Checks the endpoint validation of DeepSecTokenResolver.OAuthTokenResolver: endpoint rejects a
 * plain HTTP URL, a loopback address and a path with a dot-dot segment by throwing
 * DeepSecConfigurationException. isProhibitedAddress flags a private and a shared-range address
 * and passes a public one.
 */
package oracle.dbtools.url.mapping.db;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.jdbc.DeepSecConfigurationException;

/**
 * The DeepSec runtime token endpoint must be an HTTPS endpoint of a public host: an endpoint on
 * loopback, a private network or plain HTTP is refused as a configuration error.
 */
class DeepSecTokenResolverTest {
    /**
     * The setting name passed along with each endpoint under test.
     */
    private static final String SETTING = "security.jwt.profile.db.access.token.endpoint";

    @Test
    void refusesTokenEndpointsThatAreNotPublicHTTPS() throws Exception {
        // Plain http is refused even for a public host name.
        assertThrows(DeepSecConfigurationException.class,
                () -> DeepSecTokenResolver.OAuthTokenResolver.endpoint("http://idp.example.com/token", SETTING));
        // https alone isn't enough: a loopback literal is refused.
        assertThrows(DeepSecConfigurationException.class,
                () -> DeepSecTokenResolver.OAuthTokenResolver.endpoint("https://127.0.0.1:8443/token", SETTING));
        // A dot-dot segment is refused even though the path would normalise to /token.
        assertThrows(DeepSecConfigurationException.class,
                () -> DeepSecTokenResolver.OAuthTokenResolver.endpoint("https://idp.example.com/a/../token", SETTING));
        assertTrue(DeepSecTokenResolver.OAuthTokenResolver.isProhibitedAddress(InetAddress.getByAddress(new byte[] {10, 1, 2, 3})));
        assertTrue(DeepSecTokenResolver.OAuthTokenResolver.isProhibitedAddress(InetAddress.getByAddress(new byte[] {100, 64, 0, 1})));
        // A public address is not prohibited.
        assertFalse(DeepSecTokenResolver.OAuthTokenResolver.isProhibitedAddress(InetAddress.getByAddress(new byte[] {8, 8, 8, 8})));
    }
}
