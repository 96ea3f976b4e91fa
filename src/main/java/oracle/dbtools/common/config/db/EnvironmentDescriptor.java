package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.common.pools.ConnectionType;
import oracle.dbtools.common.pools.DataSourceTarget;

/**
 * What is installed in the database of a mapped pool. APEX availability is asked of the database on
 * first use, through a connection of the pool's own user, and kept once known.
 */
public class EnvironmentDescriptor {
    private static final String APEX_RELEASE = "select version_no from apex_release";

    private final DataSourceTarget target;
    /**
     * Null until known; UNKNOWN is never stored, so the database is asked again on the next call.
     */
    private volatile ApexAvailability apex;

    public EnvironmentDescriptor(final DataSourceTarget target) {
        this.target = target;
    }

    /**
     * Whether APEX is installed in the pool's database
     * @return the availability, {@link ApexAvailability#UNKNOWN} while the database cannot be asked
     */
    public ApexAvailability getApexAvailability() {
        // Two threads may both query before either stores a result.
        ApexAvailability known = apex;
        if (known == null) {
            known = queryApexAvailability();
            if (known != ApexAvailability.UNKNOWN) {
                apex = known;
            }
        }
        return known;
    }

    private ApexAvailability queryApexAvailability() {
        // Without the schema, the connection uses the pool's own user rather than a mapped schema.
        final DataSourceTarget pool = target.modify().schema(null).build();
        if (!pool.isValid()) {
            return ApexAvailability.UNKNOWN;
        }
        try (Connection conn = pool.getConnection()) {
            // A database that is not Oracle cannot have APEX.
            if (!ConnectionType.ORACLE.matches(conn)) {
                return ApexAvailability.NOT_INSTALLED;
            }
            try (PreparedStatement stmt = conn.prepareStatement(APEX_RELEASE); ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? ApexAvailability.AVAILABLE : ApexAvailability.NOT_INSTALLED;
            } catch (SQLException e) {
                return ApexAvailability.NOT_INSTALLED;
            }
        } catch (SQLException | RuntimeException e) {
            // A failure to connect is logged and answered with UNKNOWN, so it is retried later.
            target.log().fine(e);
            return ApexAvailability.UNKNOWN;
        }
    }
}
