package oracle.dbtools.sdw;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Listed by SqlDeveloperWebModule, which loads it; no other type uses it.
 */
@Provides
public class SDWInsight {
}
