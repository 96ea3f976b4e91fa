package oracle.dbtools.url.mapping.db.targets;

import java.math.BigInteger;
import java.util.Objects;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.SchemaIdentifier;

/**
 * The APEX workspace a mapped schema belongs to, within its pool.
 */
public final class ApexWorkspaceId implements SchemaIdentifier {
    private final DataSourceIdentifier pool;
    private final BigInteger id;

    /**
     * @param pool the pool and schema
     * @param id the workspace's identifier
     */
    public ApexWorkspaceId(final DataSourceIdentifier pool, final BigInteger id) {
        this.pool = pool;
        this.id = id;
    }

    /**
     * Both fields may be null. Objects.equals treats two nulls as equal, so two ids with a null
     * workspace and the same pool match.
     */
    @Override
    public boolean equals(final Object obj) {
        return obj instanceof ApexWorkspaceId && Objects.equals(pool, ((ApexWorkspaceId) obj).pool)
                && Objects.equals(id, ((ApexWorkspaceId) obj).id);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal ids hash alike.
        return Objects.hash(pool, id);
    }

    @Override
    public String toString() {
        return "ApexWorkspaceId [pool=" + pool + ", id=" + id + "]";
    }
}
