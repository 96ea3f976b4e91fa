package oracle.dbtools.rest.resource.generator.json;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;

/**
 * A handler whose source is a query of one row, answered like {@code json/item}: its first row as
 * a JSON object (404 when there is none).
 */
@Provides
@Named("json/query;type=single")
public class JSONQueryOneRowResourceGenerator extends JSONItemResourceGenerator {
    /**
     * Adds nothing to its parent; only the name it is registered under differs.
     */
    @Inject
    public JSONQueryOneRowResourceGenerator(final JDBCResources jdbc, final JDBCCollectionResources collections) {
        super(jdbc, collections);
    }
}
