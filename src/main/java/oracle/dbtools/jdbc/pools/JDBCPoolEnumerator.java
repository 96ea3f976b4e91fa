package oracle.dbtools.jdbc.pools;

/**
 * Enumerates the pools of one kind of configuration.
 */
public interface JDBCPoolEnumerator {
    /**
     * @return the locators of the pools
     */
    Iterable<JDBCPoolLocator> poolLocators();
}
