package oracle.dbtools.jdbc.pools;

import java.nio.file.Path;

/**
 * A pool locator whose configuration is kept in a folder.
 */
public interface PathLocator {
    /**
     * @return the pool's folder
     */
    Path getPoolFolder();
}
