package oracle.dbtools.url.mapping.db.targets;

import java.math.BigInteger;

import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.SchemaType;

/**
 * A schema of a pool that requests are mapped to through its URL alias, and what is known of it.
 */
public interface SchemaTarget {
    /**
     * @return the pool, schema and schema type
     */
    DataSourceIdentifier id();

    /**
     * @return the URL alias the schema is mapped under, null when not known
     */
    String basePath();

    /**
     * @return the identity domain the schema's users belong to
     */
    IdentityDomain identityDomain();

    /**
     * @return the identifier of the schema's APEX workspace, null when it has none
     */
    BigInteger apexWorkspaceIdentifier();

    /**
     * @return the session cookie keys of the schema, null when not loaded
     */
    CryptoKeys cryptoKeys();

    /**
     * Start a modified copy of this schema target
     * @return the builder
     */
    Builder modify();

    /**
     * Builds a modified {@link SchemaTarget}.
     */
    interface Builder {
        /**
         * Sets the schema type carried in the target's id().
         */
        Builder schemaType(SchemaType schemaType);

        /**
         * Null means the schema has no APEX workspace.
         */
        Builder apexWorkspaceIdentifier(BigInteger apexWorkspaceIdentifier);

        /**
         * Null means the alias is not known.
         */
        Builder basePath(String basePath);

        /**
         * Null means the keys are not loaded.
         */
        Builder cryptoKeys(CryptoKeys cryptoKeys);

        Builder identityDomain(IdentityDomain identityDomain);

        SchemaTarget build();
    }
}
