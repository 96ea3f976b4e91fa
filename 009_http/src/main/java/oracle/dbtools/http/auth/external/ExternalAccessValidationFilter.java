package oracle.dbtools.http.auth.external;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Listed by HttpModule; no code of the first commit calls it.
 */
@Provides
public class ExternalAccessValidationFilter {
}
