package oracle.dbtools.rest.resource.generator.json;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Listed by RESTfulServicesModule; no code of the first commit calls it.
 */
@Provides
public class JSONQueryOneRowResourceGenerator {
}
