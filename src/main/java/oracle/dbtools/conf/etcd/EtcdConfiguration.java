package oracle.dbtools.conf.etcd;

import oracle.dbtools.common.SecureConfiguration;

/**
 * Settings read from an etcd key-value store. {@code ConfigurationSettings} binds a configuration
 * of this type under this type too; nothing builds one.
 */
public interface EtcdConfiguration extends SecureConfiguration {
}
