package oracle.dbtools.sdw;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Listed by SqlDeveloperWebModule; no code of the first commit calls it.
 */
@Provides
public class SDWAutotrace {
}
