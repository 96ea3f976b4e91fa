package oracle.dbtools.conf.fs;

import oracle.dbtools.common.SecureConfiguration;

/**
 * Settings read from a configuration folder ({@code global/settings.xml},
 * {@code databases/<pool>/pool.xml}). {@code ConfigurationSettings} binds a configuration of this
 * type under this type too.
 */
public interface LocalConfiguration extends SecureConfiguration {
}
