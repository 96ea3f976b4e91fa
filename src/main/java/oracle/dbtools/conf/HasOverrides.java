package oracle.dbtools.conf;

import oracle.dbtools.common.SecureConfiguration;

/**
 * A configuration read from a source outside the server, over which local settings are laid.
 */
public interface HasOverrides {
    /**
     * The local settings laid over the source's settings
     * @return the overrides
     */
    SecureConfiguration overrides();
}
