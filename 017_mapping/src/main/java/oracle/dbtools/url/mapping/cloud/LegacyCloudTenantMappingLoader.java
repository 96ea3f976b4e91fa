package oracle.dbtools.url.mapping.cloud;

import jakarta.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Listed by URLMappingModule; no code of the first commit calls it.
 */
@Provides
public class LegacyCloudTenantMappingLoader {

    @Inject
    public LegacyCloudTenantMappingLoader() {
    }
}
