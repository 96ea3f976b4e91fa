package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.SecureConfiguration;

/**
 * Something that carries the configuration of a pool.
 */
public interface HasConfiguration {
    /**
     * The configuration
     * @return the configuration
     */
    SecureConfiguration conf();
}
