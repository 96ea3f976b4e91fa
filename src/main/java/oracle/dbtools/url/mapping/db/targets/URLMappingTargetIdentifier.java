package oracle.dbtools.url.mapping.db.targets;

/**
 * Identifies what a request is mapped to, e.g. to key the caches of per-target data; bound in the
 * request scope by URL mapping. Identifiers are equal when they name the same target.
 */
public interface URLMappingTargetIdentifier {
    /**
     * @return the text of the pool the target belongs to
     */
    String poolIdentifier();
}
