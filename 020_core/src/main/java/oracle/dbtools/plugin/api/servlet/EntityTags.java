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
}
