package oracle.dbtools.ords.mcp.pool;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

/**
 * The Deep Sec token endpoint may only be reached at public addresses: private, loopback and the
 * documentation ranges are refused, the public space beside them is not.
 */
class TokenEndpointAddressTest {

    /**
     * The resolver returns the given address for any host name, so only the address check runs and
     * no name lookup happens.
     */
    private static void resolveTo(String address) throws Exception {
        InetAddress resolved = InetAddress.getByName(address);
        ApacheHttpClientTokenEndpoint.resolveAndValidate("token.example", host -> new InetAddress[] { resolved });
    }

    @Test
    void onlyPublicAddressesArePermitted() throws Exception {
        for (String blocked : new String[] { "127.0.0.1", "10.1.2.3", "192.168.1.1", "192.0.2.10", "198.51.100.7",
                "203.0.113.9" }) {
            assertThrows(IllegalArgumentException.class, () -> resolveTo(blocked), blocked);
        }
        // Each sits just outside a refused range, one octet apart, so a range matched too widely
        // fails here.
        for (String open : new String[] { "192.2.10.10", "198.51.1.1", "203.0.1.1", "8.8.8.8" }) {
            resolveTo(open);
        }
    }
}
