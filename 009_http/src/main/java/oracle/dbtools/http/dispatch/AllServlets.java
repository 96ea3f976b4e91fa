package oracle.dbtools.http.dispatch;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Listed by HttpModule; no code of the first commit calls it.
 */
@Provides
public class AllServlets {
}
