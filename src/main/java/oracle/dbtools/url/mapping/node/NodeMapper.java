package oracle.dbtools.url.mapping.node;

import jakarta.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Listed by URLMappingModule, which loads it; no other type uses it.
 */
@Provides
public class NodeMapper {

    /**
     * A no-argument constructor, so the injector can create it. It holds no state.
     */
    @Inject
    public NodeMapper() {
    }
}
