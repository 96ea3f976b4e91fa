/*
 * Reads the current user's JWT profile row over an injected connection. load first runs a PL/SQL
 * name_resolve block to check that the profile view resolves, and returns the absent profile if it
 * does not. It then tries four queries from the most columns to the fewest, moving to the next
 * only when the failure has error code 904 or 942. The boolean flags passed to query tell it which
 * optional columns exist, and columns not read become null in the result.
 */
package oracle.dbtools.common.config.db.jwt;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Collects the {@link SchemaJWTProfileMetadata} of a user.
 *
 */
@Provides
public class SchemaJWTProfileMetadataLoader {
    /**
     * The four queries differ only in how many trailing columns they select. Each one extends the
     * one before it, and they are tried in reverse order.
     */
    private static final String BASE_PROFILE_QUERY = "SELECT jwk_url, issuer, audience, allowed_skew, allowed_age "
            + "FROM ORDS_METADATA.USER_ORDS_JWT_PROFILE";

    private static final String RBAC_PROFILE_QUERY = "SELECT jwk_url, issuer, audience, allowed_skew, allowed_age, "
            + "role_claim_name "
            + "FROM ORDS_METADATA.USER_ORDS_JWT_PROFILE";

    private static final String AUTHORIZATION_SERVER_PROFILE_QUERY = "SELECT jwk_url, issuer, audience, allowed_skew, allowed_age, "
            + "role_claim_name, authorization_server_url "
            + "FROM ORDS_METADATA.USER_ORDS_JWT_PROFILE";

    private static final String FULL_PROFILE_QUERY = "SELECT jwk_url, issuer, audience, allowed_skew, allowed_age, "
            + "role_claim_name, authorization_server_url, db_access_token_endpoint, db_access_credential_name, db_access_scope "
            + "FROM ORDS_METADATA.USER_ORDS_JWT_PROFILE";

    /**
     * Any SQLException while running this block makes metadataAvailable report false.
     */
    private static final String RESOLVE_PROFILE_VIEW =
            "DECLARE"
                    + " schema VARCHAR2(30);"
                    + "part1 VARCHAR2(30);"
                    + "part2 VARCHAR2(30);"
                    + "dblink VARCHAR2(30);"
                    + "part1_type NUMBER(10);"
                    + "object_number NUMBER(10);"
                    + "BEGIN"
                    + " dbms_utility.name_resolve('ords_metadata.user_ords_jwt_profile', 0, schema, part1, part2, dblink, part1_type, object_number);"
                    + "END;";

    @Inject
    public SchemaJWTProfileMetadataLoader(Log log, @Named("ords") Connection connection) {
        this.log = log;
        this.connection = connection;
    }

    /**
     * The order is full, then authorization server, then role claim, then base, so the result has
     * as many columns as the view provides.
     */
    public SchemaJWTProfileMetadata load() throws SQLException {
        if (!metadataAvailable()) {
            return SchemaJWTProfileMetadata.absentProfile();
        }

        // Try the full profile first, then fall back to fewer columns when they are missing
        try {
            // All three flags are true because this query selects every optional column.
            return query(FULL_PROFILE_QUERY, true, true, true);
        } catch (SQLException e) {
            if (!isMissingMetadata(e)) {
                // Any other error code stops the fallback chain and propagates unchanged.
                throw e;
            }
            log.finest("[JWT profile] Potential mismatch of ORDS version: DeepSec JWT profile metadata columns missing.");
        }

        try {
            return query(AUTHORIZATION_SERVER_PROFILE_QUERY, true, true, false);
        } catch (SQLException e) {
            if (!isMissingMetadata(e)) {
                throw e;
            }
            log.finest("[JWT profile] Potential mismatch of ORDS version: authorization_server_url column missing.");
        }

        try {
            return query(RBAC_PROFILE_QUERY, true, false, false);
        } catch (SQLException e) {
            if (!isMissingMetadata(e)) {
                throw e;
            }
            log.finest("[JWT profile] Potential mismatch of ORDS version: role_claim_name column missing.");
        }

        // Has no catch, so a failure here, including a 904 or 942, reaches the caller.
        return query(BASE_PROFILE_QUERY, false, false, false);
    }

    private SchemaJWTProfileMetadata query(String query, boolean roleClaimAvailable,
            boolean authorizationServerAvailable, boolean deepSecAvailable) throws SQLException {

        try (Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery(query);) {
            // No row means no profile. Only the first row is read, and any further rows are
            // ignored.
            if (!resultSet.next()) {
                return SchemaJWTProfileMetadata.absentProfile();
            }
            // Under JDBC, getBigDecimal and getString return null for SQL NULL, so unset skew or
            // age values become null rather than zero.
            return SchemaJWTProfileMetadata.configured(resultSet.getString("jwk_url"), resultSet.getString("issuer"),
                    resultSet.getString("audience"), resultSet.getBigDecimal("allowed_skew"),
                    resultSet.getBigDecimal("allowed_age"),
                    roleClaimAvailable ? resultSet.getString("role_claim_name") : null,
                    authorizationServerAvailable ? resultSet.getString("authorization_server_url") : null,
                    deepSecAvailable ? resultSet.getString("db_access_token_endpoint") : null,
                    deepSecAvailable ? resultSet.getString("db_access_credential_name") : null,
                    deepSecAvailable ? resultSet.getString("db_access_scope") : null);
        }
    }

    /**
     * Success is judged only by the statement executing without error; the result set is never
     * read.
     */
    private boolean metadataAvailable() {
        try (PreparedStatement statement = connection.prepareStatement(RESOLVE_PROFILE_VIEW);
                ResultSet resultSet = statement.executeQuery();) {

            return true;

        } catch (SQLException fail) {
            log.fine("SQLException reported while trying to verify USER_ORDS_JWT_PROFILE view");
            log.fine(fail);
            return false;
        }
    }

    private static boolean isMissingMetadata(SQLException failure) {
        // Only these two codes count as missing metadata and allow a fallback to a smaller query.
        return failure.getErrorCode() == 904 || failure.getErrorCode() == 942;
    }

    private final Connection connection;
    private final Log log;
}
