/*
 * Builds, once per application scope, a registry from generator name to generator class and
 * pagination strategy by scanning every ResourceGenerator type the locator finds. The name comes
 * from each type's @Named value, and the strategy from an optional ResourceGeneratorPagination
 * annotation. ResourceGeneratorsProvider later looks generators up here by the handler's source
 * type.
 */
package oracle.dbtools.rest.resource.generator;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.types.TypeLocator;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflection;

@Provides
@ApplicationScoped
public class ResourceGeneratorProviderMetadata {
    
    @Inject
    ResourceGeneratorProviderMetadata(TypeLocator types) {
        Map<String, GeneratorEntry> generators = new HashMap<>();
        // Every discovered type must carry @Named or construction fails. When two types share a
        // name, the later one in iteration order replaces the earlier one.
        for(TypeReflection<? extends ResourceGenerator> generatorType : types.selectType(TypeQualifier.any(ResourceGenerator.class))) {
            Named named = generatorType.getAnnotation(Named.class);;
            if(named == null) {
                throw new IllegalStateException(generatorType.type() + " lacks @Named annotation");
            }
            ResourceGeneratorPagination pagination = generatorType.getAnnotation(ResourceGeneratorPagination.class);
            // Types without the pagination annotation get NONE.
            PaginationStrategy paginationStrategy = pagination == null ? PaginationStrategy.NONE : pagination.value();
            generators.put(named.value(), new GeneratorEntry(generatorType.type(), paginationStrategy));
        }
        // Wrapped read-only, so the application-scoped map cannot be changed through this
        // reference after construction.
        this.generators = Collections.unmodifiableMap(generators);
    }
    
    /**
     * Returns null for a name that no generator declared.
     */
    GeneratorEntry generator(String generatorName) {
        return this.generators.get(generatorName);
    }
    
    private final Map<String, GeneratorEntry> generators;
    
    final static class GeneratorEntry {
        
        private GeneratorEntry(Class<? extends ResourceGenerator> type, PaginationStrategy paginationStrategy) {
            this.type = type;
            this.paginationStrategy = paginationStrategy;
        }
        
        PaginationStrategy paginationStrategy() {
            return this.paginationStrategy;
        }
        
        Class<? extends ResourceGenerator> type() {
            return this.type;
        }
        
        private final PaginationStrategy paginationStrategy;
        private final Class<? extends ResourceGenerator> type;
        
    }
    
}
