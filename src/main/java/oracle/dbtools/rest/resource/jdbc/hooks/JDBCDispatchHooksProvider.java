package oracle.dbtools.rest.resource.jdbc.hooks;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Listed by RESTfulServicesModule, which loads it; no other type uses it.
 */
@Provides
public class JDBCDispatchHooksProvider {
}
