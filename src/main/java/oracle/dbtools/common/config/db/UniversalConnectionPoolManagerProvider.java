package oracle.dbtools.common.config.db;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Listed by JDBCCommonModule, which loads it; no other type uses it.
 */
@Provides
public class UniversalConnectionPoolManagerProvider {
}
