package oracle.dbtools.http.forwarding;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Listed by HttpModule, which loads it; no other type uses it.
 */
@Provides
public class QueryFilteringRewrite {
}
