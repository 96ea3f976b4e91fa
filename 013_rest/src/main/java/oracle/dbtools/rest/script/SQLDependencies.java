package oracle.dbtools.rest.script;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The services the REST enabled SQL runtime runs scripts with. Listed by RESTfulServicesModule;
 * the members its callers (part 014) use come with the owner of {@code oracle.dbtools.rest.script}.
 */
@Provides
public class SQLDependencies {
}
