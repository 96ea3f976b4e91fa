package oracle.dbtools.json.jdbc;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Listed by JDBCCommonModule; no code of the first commit calls it.
 */
@Provides
public class ResultSets {
}
