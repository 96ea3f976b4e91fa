package oracle.dbtools.rest.resource;

/**
 * The identifiers of items in the paths of REST resources.
 */
public interface ResourceIdentifiers {
    /**
     * @param keyValues the values of the key of an item
     * @return the path segment that identifies the item
     */
    String encode(Iterable<?> keyValues);
}
