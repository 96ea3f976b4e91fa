/*
 * Returns the cookie crypto keys for a data source target, first checking the shared keys cache
 * without touching the database, then on a miss opening a connection to the same target with its
 * schema cleared so the cache can load and store the keys through it. Null means no keys were
 * found; pool exhaustion is rethrown, while other SQL or pool failures are only logged.
 */
package oracle.dbtools.url.mapping.db.cache;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.common.jdbc.AllConnectionsInUseException;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.pools.ConnectionType;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@ApplicationScoped
public class DynamicCryptoKeysProvider {

    private final CryptoKeysCache cryptoKeysCache;
    private final Log log;

    @Inject
    public DynamicCryptoKeysProvider(Log log, CryptoKeysCache cryptoKeysCache) {
        this.cryptoKeysCache = cryptoKeysCache;
        this.log = log;
    }

    public CryptoKeys getSchemaCryptoKeys(DataSourceTarget target) {
        CryptoKeys cryptoKeys = null;
        // check that the schema key is in the cache
        cryptoKeys = cryptoKeysCache.getCryptoKeysIfPresent(target.id());
        if (cryptoKeys != null) {
            return cryptoKeys;
        }
        // The lookup still uses the original target id as the cache key, so later calls find the
        // keys loaded over this schema-less connection.
        DataSourceTarget normalized = target.modify().schema(null).build();

        if (normalized.isValid()) {
            // Fetch the keys using a connection without the schema
            try (Connection cryptoConn = normalized.getConnection()) {
                // Keys are loaded only over Oracle connections; any other connection type leaves
                // the result null.
                if (cryptoConn != null && ConnectionType.ORACLE.matches(cryptoConn)) {
                    cryptoKeys = cryptoKeysCache.getCryptoKeys(cryptoConn, target.id());
                }
            } catch (AllConnectionsInUseException e) {
                // Propagate pool exhaustion to the caller
                throw e;
            } catch (SQLException | ConnectionPoolException e) {
                // Log and carry on
                log.warning(e);
            }
        }
        return cryptoKeys;
    }
}
