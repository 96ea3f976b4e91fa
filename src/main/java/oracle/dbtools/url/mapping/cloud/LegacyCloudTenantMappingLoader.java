package oracle.dbtools.url.mapping.cloud;

import jakarta.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Listed by URLMappingModule, which loads it; no other type uses it.
 */
@Provides
public class LegacyCloudTenantMappingLoader {

    /**
     * An injectable no-argument constructor; the class carries no state or behaviour.
     */
    @Inject
    public LegacyCloudTenantMappingLoader() {
    }
}
