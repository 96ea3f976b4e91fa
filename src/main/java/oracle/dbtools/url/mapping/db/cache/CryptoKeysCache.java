package oracle.dbtools.url.mapping.db.cache;

import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.LoadingCache;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.auth.crypto.SessionCookieKeyDerivation;
import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * <p>Caching of the cryptographic keys needed for the ORDS/APEX
 * cookie security integration.</p>
 *
 * <p>The cache key is the {@link DataSourceIdentifier} of the target data source.</p>
 *
 * <p>Optionally, the configuration parameter security.session.cookie.deploymentSecret adds
 * an additional secret to the way the cookie keys are derived.</p>
 * <p>When a database identity is available (CON_ID_TO_DBID() or the managed database identity),
 * it is combined with the stored keys so that different databases use different keys.</p>
 */
@Provides
@ApplicationScoped
public class CryptoKeysCache {

    private final Log log;
    private final SessionCookieKeyDerivation keyDerivation;
    private final LoadingCache<CryptoKeyRequest, CryptoKeys> cryptoKeysCache;
    
    /**
     * All four queries return the same four columns, so loadKeys can read any of them by name. The
     * identity column a query does not compute is always null.
     */
    private static final String CRYPTO_KEYS_STMT = "select o.enc_key, o.mac_key, CON_ID_TO_DBID(SYS_CONTEXT('USERENV', 'CON_ID')) as GUID, null as MANAGED_DATABASE_IDENTITY from ords_metadata.unified_pool_config o where o.workspace_identifier = upper(?) AND o.schema_type <> 'APEX'";

    // Managed Database Identity combines DB_UNIQUE_NAME and CON_NAME to behave as an identifier that can be used like a DBID
    private static final String CRYPTO_KEYS_STMT_11 = "select o.enc_key, o.mac_key, null as GUID, SYS_CONTEXT('USERENV', 'DB_UNIQUE_NAME') || ':' || SYS_CONTEXT('USERENV', 'CON_NAME') as MANAGED_DATABASE_IDENTITY from ords_metadata.unified_pool_config o where o.workspace_identifier = upper(?) AND o.schema_type <> 'APEX'";
    
    // Alternate keys query for fail over when the unified pool config cannot be read.
    private static final String CRYPTO_KEYS_FAILOVER_STMT = "select enc_key, mac_key, CON_ID_TO_DBID(SYS_CONTEXT('USERENV', 'CON_ID')) as GUID, null as MANAGED_DATABASE_IDENTITY from ords_metadata.pool_config where workspace_identifier = upper(?)";

    // Managed Database Identity combines DB_UNIQUE_NAME and CON_NAME to behave as an identifier that can be used like a DBID
    private static final String CRYPTO_KEYS_FAILOVER_STMT_11 = "select enc_key, mac_key, null as GUID, SYS_CONTEXT('USERENV', 'DB_UNIQUE_NAME') || ':' || SYS_CONTEXT('USERENV', 'CON_NAME') as MANAGED_DATABASE_IDENTITY from ords_metadata.pool_config where workspace_identifier = upper(?)";

    // Minimum database major version for the queries using CON_ID_TO_DBID
    private static final int DB_CON_ID_TO_DB_ID_MIN_VERSION = 19; 

    /**
     * No deployment secret and key version 1.
     */
    public CryptoKeysCache(Log log, CacheConfigurations cacheConf) {
        this(log, cacheConf, null, 1);
    }

    @Inject
    public CryptoKeysCache(Log log, CacheConfigurations cacheConf, @Optional @Named("security.session.cookie.deploymentSecret") TextSecret deploymentSecret, @Named("security.session.cookie.keyVersion") int keyVersion) {
        this.log = log;
        keyDerivation = new SessionCookieKeyDerivation(deploymentSecret, keyVersion);
        cryptoKeysCache = cacheConf.cryptoKeys().caffeineCacheBuilder()
                .build(new CryptoKeyLoader());
    }

    /**
     * Returns the cryptographic keys for the target Data Source. This method checks for key existence in
     * the cache. If the key is not cached it is loaded from the database and then cached for future accesses.
     * @param conn the connection using the data source target
     * @param dataSourceIdentifier The identifier for the target data source.
     * @return the cryptographic keys which could be null
     */
    CryptoKeys getCryptoKeys(final Connection conn, final DataSourceIdentifier dataSourceIdentifier) {
        // Missing connection or schema, return null
        if (conn == null || (dataSourceIdentifier == null) || dataSourceIdentifier.schema() == null || dataSourceIdentifier.schema().isEmpty()) {
            // Returning here keeps the loader from receiving a null or empty schema, which it
            // would upper-case and bind.
            return null;
        }

        CryptoKeyRequest request = new CryptoKeyRequest(conn, dataSourceIdentifier);
        // A miss runs CryptoKeyLoader with this request's connection. A null result from the
        // loader is not stored, so a later call queries the database again.
        CryptoKeys keys = cryptoKeysCache.get(request);
        return keys;
    }
    
    CryptoKeys getCryptoKeysIfPresent(final DataSourceIdentifier dataSourceIdentifier) {
        // A null connection is acceptable because CryptoKeyRequest equality ignores it. This
        // lookup never loads.
        CryptoKeyRequest request = new CryptoKeyRequest(null, dataSourceIdentifier);
        
        CryptoKeys keys = cryptoKeysCache.getIfPresent(request);
        return keys;
    }

    CryptoKeys createCryptoKeys(byte[] encryptionKey, byte[] macKey, byte[] databaseIdentity, String schema) {
        // When the deployment secret is enabled, it takes precedence over the digest below,
        // whether or not an identity is present.
        if (keyDerivation.isEnabled()) {
            // Keys derived with the deployment secret
            return keyDerivation.derive(encryptionKey, macKey, databaseIdentity, schema);
        }
        // if database identity is available
        if (databaseIdentity != null && databaseIdentity.length > 0) {
            byte[] newMac;
            byte[] newEnc;
            try {
                // The key is followed by the identity bytes. A 32-byte key and an 8-byte identity
                // make a 40-byte buffer, which is completely filled, so array() holds exactly the
                // input.
                ByteBuffer macBuffer = ByteBuffer.allocate(macKey.length + databaseIdentity.length);
                macBuffer.put(macKey);
                macBuffer.put(databaseIdentity);

                ByteBuffer encBuffer = ByteBuffer.allocate(encryptionKey.length + databaseIdentity.length);
                encBuffer.put(encryptionKey);
                encBuffer.put(databaseIdentity);

                // The MD5 output is always 16 bytes, whatever the input key length.
                newMac = MessageDigest.getInstance("MD5").digest(macBuffer.array());
                newEnc = MessageDigest.getInstance("MD5").digest(encBuffer.array());
            }
            catch (Exception e) {
                // Any failure falls back to the raw keys, which are then not tied to the database
                // identity.
                log.severe("Error generating digested composed cryptokeys.");
                newMac = macKey;
                newEnc = encryptionKey;
            }

            return CryptoKeys.builder()
                .encryptionKey(newEnc)
                .macKey(newMac)
                .build();
        }
        // No database identity information, using plain key
        return CryptoKeys.builder()
                .encryptionKey(encryptionKey)
                .macKey(macKey)
                .build();
    }
    
    /**
     * Cache key. Only dataSourceIdentifier counts, so one entry exists per identifier whichever
     * connection made the request.
     */
    private static class CryptoKeyRequest {
        final Connection conn;
        final DataSourceIdentifier dataSourceIdentifier;
        
        CryptoKeyRequest(final Connection conn, final DataSourceIdentifier dataSourceIdentifier) {
            this.conn = conn;
            this.dataSourceIdentifier = dataSourceIdentifier;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            CryptoKeyRequest that = (CryptoKeyRequest) obj;
            // the connection is not considered as a cache key
            return dataSourceIdentifier.equals(that.dataSourceIdentifier);
        }
        
        @Override
        public int hashCode() {
            // the connection is not considered as a cache key
            return dataSourceIdentifier.hashCode();
        }
    }
        
    private class CryptoKeyLoader implements CacheLoader<CryptoKeyRequest, CryptoKeys> {
        @Override
        public CryptoKeys load(CryptoKeyRequest request) throws Exception {
            // Uses the connection of the request that caused the miss.
            try (PreparedStatement stmt = getCryptoKeysQuery(request.conn)) {
                stmt.setString(1, request.dataSourceIdentifier.schema().toUpperCase());
                try (ResultSet rs = stmt.executeQuery()) {
                    CryptoKeys keys = loadKeys(rs, request.dataSourceIdentifier.schema());
                    if (keys != null) {
                        return keys;
                    }
                }
            } catch (SQLException e) {
                // Only an SQLException leads to the POOL_CONFIG query. If the first query returns
                // no row, null is returned without trying it. An SQLException from the second
                // query propagates out of load.
                log.warning("APEX/ORDS integration disabled - cannot read from ORDS_METADATA.UNIFIED_CONFIG_POOL in schema: " + request.dataSourceIdentifier.schema() + " error: " + e.getMessage());
                // On failure, try reading the data from the POOL_CONFIG table. This is a fail over mechanism
                try (PreparedStatement stmt = getCryptoKeysFailoverQuery(request.conn)) {
                    stmt.setString(1, request.dataSourceIdentifier.schema().toUpperCase());
                    try (ResultSet rs = stmt.executeQuery()) {
                        CryptoKeys keys = loadKeys(rs, request.dataSourceIdentifier.schema());
                        if (keys != null) {
                            return keys;
                        }
                    }
                }
            }
            // There are no keys for this schema. The result is not cached, so the next request
            // retries.
            return null;
        }
        
        private CryptoKeys loadKeys(ResultSet rs, String schema) throws SQLException {
            // Only the first row is used.
            if (rs.next()) {
                final byte[] encryptionKey = rs.getBytes("ENC_KEY");
                final byte[] macKey = rs.getBytes("MAC_KEY");
                
                final byte[] guidBytes = rs.getBytes("GUID");
                // With derivation disabled, the pre-19 queries leave GUID null, so the identity is
                // null and plain keys are returned.
                final byte[] databaseIdentity = keyDerivation.isEnabled() && guidBytes == null
                        ? rs.getBytes("MANAGED_DATABASE_IDENTITY") : guidBytes; // managed identity only when derivation is enabled and no DBID is available

                return createCryptoKeys(encryptionKey, macKey, databaseIdentity, schema);
            }
            return null;
        }
        
        private int getDatabaseVersion(Connection conn) {
            // If the version cannot be read, 21 (which is at least 19) selects the CON_ID_TO_DBID
            // queries.
            int dbVersion = 21;
            try {
                dbVersion = conn.getMetaData().getDatabaseMajorVersion();
            } catch (SQLException e) {
                // trace the version could not be retrieved and use the new function
                log.fine("Error retrieving the DB major version using JDBC.");
            }
            return dbVersion;
        }

        private PreparedStatement getCryptoKeysQuery(final Connection conn) throws SQLException {
            int dbVersion = getDatabaseVersion(conn);
            
            PreparedStatement stmt;
            
            // Below 19, the queries use DB_UNIQUE_NAME:CON_NAME instead of CON_ID_TO_DBID.
            if (dbVersion < DB_CON_ID_TO_DB_ID_MIN_VERSION) { // Use fallback query
                stmt = conn.prepareStatement(CRYPTO_KEYS_STMT_11);
            } else {
                stmt = conn.prepareStatement(CRYPTO_KEYS_STMT);
            }
            return stmt;
        }

        private PreparedStatement getCryptoKeysFailoverQuery(final Connection conn) throws SQLException {
            // The version is read again from the connection metadata rather than reused from the
            // first attempt.
            int dbVersion = getDatabaseVersion(conn);            

            PreparedStatement stmt;
            if (dbVersion < DB_CON_ID_TO_DB_ID_MIN_VERSION) { // Use fallback query
                stmt = conn.prepareStatement(CRYPTO_KEYS_FAILOVER_STMT_11);
            } else {
                stmt = conn.prepareStatement(CRYPTO_KEYS_FAILOVER_STMT);
            }

            return stmt;
        }

    }
    
}
