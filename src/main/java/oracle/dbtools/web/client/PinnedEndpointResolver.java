/*
 * A single-method hook that yields a list of network addresses and may fail with IOException.
 */
package oracle.dbtools.web.client;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

@FunctionalInterface
public interface PinnedEndpointResolver {

    List<InetAddress> resolve() throws IOException;
}
