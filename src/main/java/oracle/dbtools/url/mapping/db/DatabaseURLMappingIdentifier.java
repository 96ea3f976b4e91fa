/*
 * Wraps a pool, container and schema identifier as a URL mapping target identifier; equality, hash
 * code, text and the pool identifier string are all taken from the wrapped identifier.
 */
package oracle.dbtools.url.mapping.db;

import java.util.Objects;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

/**
 * Identifies the pool, container and schema a request is mapped to.
 */
public final class DatabaseURLMappingIdentifier implements URLMappingTargetIdentifier {
    private final DataSourceIdentifier id;

    /**
     * @param id the pool, container and schema
     */
    public DatabaseURLMappingIdentifier(final DataSourceIdentifier id) {
        this.id = id;
    }

    @Override
    public String poolIdentifier() {
        return id.poolIdentifier().toString();
    }

    @Override
    public boolean equals(final Object obj) {
        // Equal only to another instance of this class with an equal identifier; two null
        // identifiers count as equal.
        return obj instanceof DatabaseURLMappingIdentifier && Objects.equals(id, ((DatabaseURLMappingIdentifier) obj).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
