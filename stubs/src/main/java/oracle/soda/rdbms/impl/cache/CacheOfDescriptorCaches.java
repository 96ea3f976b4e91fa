/*
 * Stand-in for the document store library (see CollectionDescriptor): collection descriptors
 * kept per schema, so that opening a collection need not read the catalog again.
 */
package oracle.soda.rdbms.impl.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.soda.rdbms.impl.CollectionDescriptor;

public class CacheOfDescriptorCaches {

    private final Map<String, Map<String, CollectionDescriptor>> schemas = new ConcurrentHashMap<>();

    public CacheOfDescriptorCaches() {
    }

    /**
     * The cached descriptor of a collection, or null.
     */
    public CollectionDescriptor get(String schema, String collection) {
        Map<String, CollectionDescriptor> cache = schemas.get(schema);
        return cache == null ? null : cache.get(collection);
    }

    public void put(String schema, String collection, CollectionDescriptor descriptor) {
        schemas.computeIfAbsent(schema, s -> new ConcurrentHashMap<>()).put(collection, descriptor);
    }

    public void remove(String schema, String collection) {
        Map<String, CollectionDescriptor> cache = schemas.get(schema);
        if (cache != null) {
            cache.remove(collection);
        }
    }

    public void clear() {
        schemas.clear();
    }

    /**
     * Forgets the descriptors of a database (a schema name in any case).
     */
    public void clear(String database) {
        schemas.keySet().removeIf(schema -> schema.equalsIgnoreCase(database));
    }

    /**
     * Forgets one collection after an operation on it failed.
     */
    public void clearOnError(String schema, String collection) {
        remove(schema, collection);
    }
}
