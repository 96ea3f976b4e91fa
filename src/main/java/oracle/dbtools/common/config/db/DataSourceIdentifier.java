package oracle.dbtools.common.config.db;

import java.util.Objects;
import java.util.Properties;

import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.common.ucp.Connections;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * Identifies the pool a connection comes from, and optionally the container, service and schema
 * within it. Two identifiers are equal when they name the same pool, container, service, schema
 * and schema type; the schema's password takes no part in equality.
 */
public final class DataSourceIdentifier {
    private final String pool;
    private final PoolType poolType;
    private final String container;
    private final String service;
    private final String schema;
    /**
     * Left out of equals, hashCode and toString, so a password never appears in a printed
     * identifier.
     */
    private final TextSecret secret;
    private final SchemaType schemaType;

    private DataSourceIdentifier(final Builder b) {
        this.pool = b.pool;
        this.poolType = b.poolType;
        this.container = b.container;
        this.service = b.service;
        this.schema = b.schema;
        this.secret = b.secret;
        this.schemaType = b.schemaType;
    }

    /**
     * Start an identifier of a pool
     * @param pool the pool name
     * @return a builder
     */
    public static Builder builder(final String pool) {
        // With no existing identifier, build always makes a new instance whatever modified says.
        return new Builder(null).pool(pool);
    }

    /**
     * Start a modified copy of this identifier
     * @return a builder holding this identifier's values
     */
    public Builder modify() {
        return new Builder(this);
    }

    public String pool() {
        return pool;
    }

    public PoolType poolType() {
        return poolType;
    }

    public String container() {
        return container;
    }

    public String service() {
        return service;
    }

    public String schema() {
        return schema;
    }

    /**
     * The schema's password, null when the schema is reached through the pool's own credentials
     * @return the password or null
     */
    public TextSecret secret() {
        return secret;
    }

    public SchemaType schemaType() {
        return schemaType;
    }

    /**
     * The identifier of the pool alone, without schema
     * @return the pool identifier
     */
    public DataSourceIdentifier poolIdentifier() {
        // Service, container and pool type stay; only the schema, its password and the schema type
        // are cleared. An identifier with none of these set comes back as the same instance.
        return modify().schema(null).schemaType(null).build();
    }

    /**
     * The connection label that selects a pooled session for this identifier's container and schema
     * @return the label
     */
    public Properties label() {
        // Only the container and schema select the label; pool, service and schema type play no
        // part.
        return Connections.getInstance().label(container, schema);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DataSourceIdentifier)) {
            return false;
        }
        final DataSourceIdentifier other = (DataSourceIdentifier) obj;
        // Must cover exactly the fields hashCode hashes, with the secret excluded from both, so
        // equal identifiers always hash alike.
        return Objects.equals(pool, other.pool) && poolType == other.poolType && Objects.equals(container, other.container)
                && Objects.equals(service, other.service) && Objects.equals(schema, other.schema) && schemaType == other.schemaType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(pool, poolType, container, service, schema, schemaType);
    }

    /**
     * The pool name followed by the values that are set, separated by {@code |}, e.g.
     * {@code default|LOCAL|schema=HR|ORDS}
     */
    @Override
    public String toString() {
        // String.valueOf writes "null" for a null pool instead of throwing.
        final StringBuilder b = new StringBuilder(String.valueOf(pool));
        if (poolType != null) {
            b.append('|').append(poolType);
        }
        // Service is written before container, whatever order the builder set them in.
        if (service != null) {
            b.append("|service=").append(service);
        }
        if (container != null) {
            b.append("|container=").append(container);
        }
        if (schema != null) {
            b.append("|schema=").append(schema);
        }
        if (schemaType != null) {
            b.append('|').append(schemaType);
        }
        return b.toString();
    }

    /**
     * Builds a {@link DataSourceIdentifier}.
     */
    public static final class Builder {
        private final DataSourceIdentifier existing;
        /**
         * Only ever turns on. Setting a value and then setting it back still leaves the builder
         * modified.
         */
        private boolean modified;
        private String pool;
        private PoolType poolType;
        private String container;
        private String service;
        private String schema;
        private TextSecret secret;
        private SchemaType schemaType;

        private Builder(final DataSourceIdentifier existing) {
            this.existing = existing;
            if (existing != null) {
                this.pool = existing.pool;
                this.poolType = existing.poolType;
                this.container = existing.container;
                this.service = existing.service;
                this.schema = existing.schema;
                this.secret = existing.secret;
                this.schemaType = existing.schemaType;
            }
        }

        public Builder pool(final String pool) {
            modified |= !Objects.equals(this.pool, pool);
            this.pool = pool;
            return this;
        }

        public Builder poolType(final PoolType poolType) {
            modified |= this.poolType != poolType;
            this.poolType = poolType;
            return this;
        }

        public Builder container(final String container) {
            modified |= !Objects.equals(this.container, container);
            this.container = container;
            return this;
        }

        public Builder service(final String service) {
            modified |= !Objects.equals(this.service, service);
            this.service = service;
            return this;
        }

        /**
         * Set the schema, reached through the pool's credentials (any password set before is dropped)
         * @param schema the schema, null for the pool's own user
         * @return this builder
         */
        public Builder schema(final String schema) {
            return schema(schema, null);
        }

        /**
         * Set the schema and the password to connect to it with
         * @param schema the schema
         * @param secret its password
         * @return this builder
         */
        public Builder schema(final String schema, final TextSecret secret) {
            // The password is compared by reference, so an equal but distinct secret counts as a
            // change.
            modified |= !Objects.equals(this.schema, schema) || this.secret != secret;
            this.schema = schema;
            this.secret = secret;
            return this;
        }

        public Builder schemaType(final SchemaType schemaType) {
            modified |= this.schemaType != schemaType;
            this.schemaType = schemaType;
            return this;
        }

        /**
         * Whether any value differs from the identifier this builder started from
         * @return true when modified
         */
        public boolean isModified() {
            return modified;
        }

        /**
         * Build the identifier; an unmodified builder returns the identifier it started from
         * @return the identifier
         */
        public DataSourceIdentifier build() {
            // An unchanged modify() gives back the very same instance, so == holds between the
            // two.
            if (existing != null && !modified) {
                return existing;
            }
            return new DataSourceIdentifier(this);
        }
    }
}
