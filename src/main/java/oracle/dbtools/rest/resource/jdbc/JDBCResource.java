package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

/**
 * A source of the generator metadata of chosen resources (module handlers, REST enabled
 * objects...). The registered resources are asked in priority order.
 */
public interface JDBCResource {
    /**
     * @param chosen the resource a request was dispatched to
     * @return its generator metadata, null when this source does not handle the resource
     */
    ResourceGeneratorMetadata generatorMetadata(JDBCChosenResource chosen);
}
