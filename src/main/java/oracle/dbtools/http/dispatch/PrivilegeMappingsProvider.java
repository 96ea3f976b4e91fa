package oracle.dbtools.http.dispatch;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Listed by HttpModule, which loads it; no other type uses it.
 */
@Provides
public class PrivilegeMappingsProvider {
}
