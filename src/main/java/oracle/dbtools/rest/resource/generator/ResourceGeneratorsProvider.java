/*
 * Dispatches requests to resource generators by source type. It takes the generator class from the
 * registry and uses the injected factory to create it. Each generate call creates a new generator
 * instance and hands it the metadata, request and response. The pagination strategy comes from the
 * same registry entry.
 */
package oracle.dbtools.rest.resource.generator;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.di.Factory;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;

@Provides
public class ResourceGeneratorsProvider implements ResourceGenerators {

    @SuppressWarnings("unqualified-field-access")
    @Inject
    ResourceGeneratorsProvider(ResourceGeneratorProviderMetadata metadata, Factory factory) {
        this.metadata = metadata;
        this.factory = factory;
    }

    @Override
    public ResourceGeneratorMetadata.Builder<?> builder() {
        return ResourceGeneratorMetadata.builder();
    }
    
    @Override
    public ResourceGeneratorMetadata.Builder<?> builder(ResourceGeneratorMetadata existing) {
        return ResourceGeneratorMetadata.builder(existing);
    }

    @SuppressWarnings("unqualified-field-access")
    @Override
    public void generate(String sourceType, ResourceGeneratorMetadata metadata, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        ResourceGeneratorProviderMetadata.GeneratorEntry generator = this.metadata.generator(sourceType);
        // An unknown source type becomes an evaluation error from ResourceGeneratorErrors, which
        // is thrown before any generator is created.
        if (generator == null) {
            throw ResourceGeneratorErrors.getInstance()
                                         .handle(String.format("Invalid source_type %s detected in handler", sourceType));
        }
        
        // A new instance is made on every call, so no generator instance is reused between
        // requests.
        ResourceGenerator instance = factory.newInstance(generator.type());
        instance.service(metadata, request, response);
    }

    @SuppressWarnings("unqualified-field-access")
    @Override
    public PaginationStrategy paginationStrategy(String generatorType) {
        // A null or unregistered type defaults to ITEM_OFFSET. A registered generator that lacks
        // the pagination annotation reports NONE instead.
        if (generatorType == null) {
            return PaginationStrategy.ITEM_OFFSET;
        }
        ResourceGeneratorProviderMetadata.GeneratorEntry generator = this.metadata.generator(generatorType);
        if (generator == null) {
            return PaginationStrategy.ITEM_OFFSET;
        }
        return generator.paginationStrategy();
    }
    
    private final Factory factory;
    private final ResourceGeneratorProviderMetadata metadata;
    
}
