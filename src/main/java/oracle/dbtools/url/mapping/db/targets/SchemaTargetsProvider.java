/*
 * Both public lookups share one private query routine. It connects as the pool's own user, folds
 * every matching metadata row into one schema description, and builds the result with the pool's
 * own builder when that builder also makes schema targets. Otherwise it falls back to the nested
 * immutable Schema, whose modify starts a SchemaBuilder that copies every field and makes a fresh
 * Schema on build.
 */
package oracle.dbtools.url.mapping.db.targets;

import jakarta.inject.Inject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.ConnectionPoolExceptions;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Looks up REST enabled schemas in {@code ords_metadata.unified_pool_config} of the pool's
 * database: one row per schema ({@code workspace_identifier}) and kind ({@code schema_type}
 * {@code ORDS}, {@code APEX} or {@code BOTH}), with its URL alias ({@code pattern}) and, for an
 * APEX workspace, the workspace's identifier ({@code workspace_id}). A schema with an ORDS row is
 * {@link SchemaType#ORDS}, and {@link SchemaType#ORDS_AND_APEX} when it is also an APEX workspace.
 */
@Provides
@ApplicationScoped
public class SchemaTargetsProvider implements SchemaTargets {
    /**
     * The alias is matched ignoring case on both sides, so an alias stored as "HR" matches the
     * path segment "hr".
     */
    private static final String BY_ALIAS = "select workspace_identifier, schema_type, workspace_id, pattern"
            + " from ords_metadata.unified_pool_config where lower(pattern) = lower(?)";
    /**
     * Only the parameter is upper-cased, so "hr" finds rows stored as "HR", while rows stored in
     * lower case are not found.
     */
    private static final String BY_SCHEMA = "select workspace_identifier, schema_type, workspace_id, pattern"
            + " from ords_metadata.unified_pool_config where workspace_identifier = upper(?)";
    private static final int TABLE_OR_VIEW_DOES_NOT_EXIST = 942;

    private final Log log;

    @Inject
    public SchemaTargetsProvider(final Log log) {
        this.log = log;
    }

    @Override
    public SchemaTarget schemaTarget(final DataSourceTarget pool) throws ConnectionPoolException {
        // A target that names no schema has nothing to look up and yields null without touching
        // the database.
        final String schema = pool.id().schema();
        return schema == null ? null : lookup(pool, BY_SCHEMA, schema);
    }

    @Override
    public SchemaTarget schemaTarget(final DataSourceTarget pool, final String alias) throws ConnectionPoolException {
        return alias == null ? null : lookup(pool, BY_ALIAS, alias);
    }

    private SchemaTarget lookup(final DataSourceTarget pool, final String query, final String value) {
        // The query runs as the pool user, so any schema on the target is cleared first; the
        // original pool is still used for error reporting and for building the result.
        final DataSourceTarget poolOnly = pool.id().schema() == null ? pool : pool.modify().schema(null).build();
        String schema = null;
        String alias = null;
        boolean ords = false;
        boolean apex = false;
        BigInteger workspace = null;
        try (Connection conn = poolOnly.getConnection(); PreparedStatement stmt = conn.prepareStatement(query)) {
            stmt.setString(1, value);
            try (ResultSet rs = stmt.executeQuery()) {
                // Rows are accumulated, so one ORDS row and one APEX row for the same schema set
                // both flags. The schema name comes from the last row, the workspace from the last
                // row where it is not null, and the alias from the first row with a non-null
                // pattern.
                while (rs.next()) {
                    schema = rs.getString(1);
                    final String type = rs.getString(2);
                    ords |= "ORDS".equalsIgnoreCase(type) || "BOTH".equalsIgnoreCase(type);
                    apex |= "APEX".equalsIgnoreCase(type) || "BOTH".equalsIgnoreCase(type);
                    final BigDecimal id = rs.getBigDecimal(3);
                    if (id != null) {
                        // toBigInteger drops any fractional part of the stored number.
                        workspace = id.toBigInteger();
                    }
                    alias = alias == null ? rs.getString(4) : alias;
                }
            }
        } catch (final SQLException e) {
            // A missing metadata table means the database has no REST enabled schemas, so it is
            // logged at fine level and treated like no match.
            if (e.getErrorCode() == TABLE_OR_VIEW_DOES_NOT_EXIST) {
                log.fine("No REST enabled schemas in: " + pool.id() + ": " + e.getMessage());
                return null;
            }
            // Any other SQL failure is raised as a connection pool failure of the pool, with its
            // configuration.
            throw ConnectionPoolExceptions.from(pool.id(), pool.conf(), e);
        }
        // No rows, or only APEX rows, give null, because a schema needs an ORDS or BOTH row to be
        // a target.
        if (!ords) {
            return null;
        }
        // For example, one BOTH row, or an ORDS row together with an APEX row, gives
        // ORDS_AND_APEX, while a single ORDS row gives ORDS.
        final SchemaType type = apex ? SchemaType.ORDS_AND_APEX : SchemaType.ORDS;
        final DataSourceTarget.Builder builder = pool.modify().schema(schema).schemaType(type);
        // When the pool's builder is also a schema target builder, the result keeps the pool's own
        // type with the alias and workspace added. Otherwise a Schema is made from the new
        // identifier, with no identity domain and no session keys.
        if (builder instanceof SchemaTarget.Builder) {
            return ((SchemaTarget.Builder) builder).basePath(alias).apexWorkspaceIdentifier(workspace).build();
        }
        return new Schema(builder.build().id(), alias, IdentityDomain.none(), workspace, null);
    }

    /**
     * A schema target of a pool whose targets are no schema targets themselves.
     */
    private static final class Schema implements SchemaTarget {
        private final DataSourceIdentifier id;
        private final String basePath;
        private final IdentityDomain identityDomain;
        private final BigInteger apexWorkspaceIdentifier;
        private final CryptoKeys cryptoKeys;

        private Schema(final DataSourceIdentifier id, final String basePath, final IdentityDomain identityDomain,
                final BigInteger apexWorkspaceIdentifier, final CryptoKeys cryptoKeys) {
            this.id = id;
            this.basePath = basePath;
            // A null identity domain is replaced by none, so identityDomain() never returns null
            // from this class.
            this.identityDomain = identityDomain == null ? IdentityDomain.none() : identityDomain;
            this.apexWorkspaceIdentifier = apexWorkspaceIdentifier;
            this.cryptoKeys = cryptoKeys;
        }

        @Override
        public DataSourceIdentifier id() {
            return id;
        }

        @Override
        public String basePath() {
            return basePath;
        }

        @Override
        public IdentityDomain identityDomain() {
            return identityDomain;
        }

        @Override
        public BigInteger apexWorkspaceIdentifier() {
            return apexWorkspaceIdentifier;
        }

        @Override
        public CryptoKeys cryptoKeys() {
            return cryptoKeys;
        }

        @Override
        public SchemaTarget.Builder modify() {
            return new SchemaBuilder(this);
        }

        @Override
        public String toString() {
            return "SchemaTarget [id=" + id + ", basePath=" + basePath + "]";
        }
    }

    private static final class SchemaBuilder implements SchemaTarget.Builder {
        private final DataSourceIdentifier.Builder id;
        private String basePath;
        private IdentityDomain identityDomain;
        private BigInteger apexWorkspaceIdentifier;
        private CryptoKeys cryptoKeys;

        private SchemaBuilder(final Schema existing) {
            // The builder starts from a builder of the existing identifier and copies every other
            // field, so building without changes gives a new Schema with the same values.
            this.id = existing.id.modify();
            this.basePath = existing.basePath;
            this.identityDomain = existing.identityDomain;
            this.apexWorkspaceIdentifier = existing.apexWorkspaceIdentifier;
            this.cryptoKeys = existing.cryptoKeys;
        }

        @Override
        public SchemaTarget.Builder schemaType(final SchemaType schemaType) {
            // The schema type is held in the identifier, so only the identifier builder changes
            // here.
            id.schemaType(schemaType);
            return this;
        }

        @Override
        public SchemaTarget.Builder apexWorkspaceIdentifier(final BigInteger apexWorkspaceIdentifier) {
            this.apexWorkspaceIdentifier = apexWorkspaceIdentifier;
            return this;
        }

        @Override
        public SchemaTarget.Builder basePath(final String basePath) {
            this.basePath = basePath;
            return this;
        }

        @Override
        public SchemaTarget.Builder cryptoKeys(final CryptoKeys cryptoKeys) {
            this.cryptoKeys = cryptoKeys;
            return this;
        }

        @Override
        public SchemaTarget.Builder identityDomain(final IdentityDomain identityDomain) {
            this.identityDomain = identityDomain;
            return this;
        }

        @Override
        public SchemaTarget build() {
            // Each build makes a new Schema, and the Schema the builder started from is left
            // unchanged.
            return new Schema(id.build(), basePath, identityDomain, apexWorkspaceIdentifier, cryptoKeys);
        }
    }
}
