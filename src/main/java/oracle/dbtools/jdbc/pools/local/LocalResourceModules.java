package oracle.dbtools.jdbc.pools.local;

import java.nio.file.Path;

import oracle.dbtools.jdbc.pools.JDBCPoolFilter;

/**
 * The resource modules kept in pool folders, applied to the pools of those folders.
 */
public interface LocalResourceModules {
    /**
     * @param poolFolder a pool folder
     * @return what applies the folder's modules to its pool
     */
    JDBCPoolFilter filter(Path poolFolder);
}
