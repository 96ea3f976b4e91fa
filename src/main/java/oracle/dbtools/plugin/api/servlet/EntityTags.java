package oracle.dbtools.plugin.api.servlet;

/**
 * Entity tags of resources.
 */
public interface EntityTags {
    /**
     * How the entity tag of a resource is made.
     */
    enum EntityTagType {
        /** The resource has no entity tag */
        NONE,
        /** The entity tag is a hash of the resource's representation */
        HASH,
        /** The entity tag is the result of a query */
        QUERY
    }

    /**
     * @param representation the bytes of a representation of a resource
     * @return the strong entity tag of the representation (quoted)
     */
    String entityTag(byte[] representation);

    /**
     * @param condition the value of an {@code If-Match} or {@code If-None-Match} header
     * @param entityTag the entity tag of the resource, null when it has none
     * @return true when the condition is {@code *} and the resource has a tag, or lists the tag
     *         (a weak tag compares by its value)
     */
    boolean matches(String condition, String entityTag);
}
