/*
 * Checks the JDBC URL that OraclePoolConfiguration hands to a pool builder for each way a database
 * can be named. conf turns key/value pairs into a SecureConfiguration, DatabaseURLs resolves its
 * URL, and url reads the URL back from the configured builder. Cases cover host and service, a
 * bare SID, a custom URL, tnsnames aliases, a missing alias or wallet, and quoted values. Further
 * cases check the factory type chosen for a URL and that the builder's HTTPS proxy reaches the
 * built pool as connection properties.
 */
package oracle.dbtools.common.config.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.ucp.UniversalConnectionPools;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * The URL a pool connects with, from its connection type, network service alias, connect descriptor
 * and wallet settings.
 */
class OraclePoolConfigurationTest {
    @TempDir
    Path folder;

    private static String url(final SecureConfiguration conf) throws SQLException {
        // The builder is only configured, so the URL is checked without opening a pool.
        return new OraclePoolConfiguration(new DatabaseURLs().getURL(conf), null, conf)
                .configure(UniversalConnectionPools.instance().builder()).url();
    }

    private static SecureConfiguration conf(final String... entries) {
        final ConfigurationMap.Builder b = ConfigurationMap.builder();
        // Arguments alternate key and value; an odd count throws at entries[i + 1].
        for (int i = 0; i < entries.length; i += 2) {
            b.add(entries[i], entries[i + 1]);
        }
        return b.build();
    }

    @Test
    void connectionTypesGiveTheirURLs() throws Exception {
        assertEquals("jdbc:oracle:thin:@//db1:1522/sales", url(conf("db.hostname", "db1", "db.port", "1522", "db.servicename", "sales")));
        // With only a SID, the host and port default to localhost:1521.
        assertEquals("jdbc:oracle:thin:@localhost:1521:orcl", url(conf("db.sid", "orcl")));
        // The custom URL gets RETRY_COUNT=3 right after DESCRIPTION, and its service name is
        // replaced by db.servicename; the suffix .example is not added to hr.example a second
        // time.
        assertEquals("jdbc:oracle:thin:@(DESCRIPTION=(RETRY_COUNT=3)(ADDRESS=(HOST=h))(CONNECT_DATA=(SERVICE_NAME=hr.example)))",
                url(conf("db.connectionType", "customurl", "jdbc.RetryCount", "3", "db.serviceNameSuffix", ".example",
                        "db.servicename", "hr.example",
                        "db.customURL", "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(HOST=h))(CONNECT_DATA=(SERVICE_NAME=placeholder)))")));

        // One entry carries two aliases. The lookup of sales_high ignores case, whitespace is
        // dropped from the descriptor, and RETRY_COUNT=0 is inserted when no retry count is set.
        Files.writeString(folder.resolve("tnsnames.ora"), "# aliases\nSALES, SALES_HIGH =\n (DESCRIPTION = (ADDRESS=(HOST=s))\n"
                + "   (CONNECT_DATA=(SERVICE_NAME=sales)))\n");
        assertEquals("jdbc:oracle:thin:@(DESCRIPTION=(RETRY_COUNT=0)(ADDRESS=(HOST=s))(CONNECT_DATA=(SERVICE_NAME=sales)))",
                url(conf("db.connectionType", "tns", "db.tnsAliasName", "sales_high", "db.tnsDirectory", folder.toString())));
        assertThrows(CouldNotResolveJDBCURLForServiceAliasException.class,
                () -> url(conf("db.connectionType", "tns", "db.tnsAliasName", "hr", "db.tnsDirectory", folder.toString())));
        assertThrows(InvalidWalletArchiveException.class,
                () -> url(conf("db.servicename", "s", "db.wallet.zip.path", folder.resolve("missing.zip").toString())));

        assertEquals(ConnectionFactoryType.OCI, ConnectionFactoryType.connectionFactoryType(conf("db.connectionType", "databaseToolsConnection")));
        assertEquals(ConnectionFactoryType.JDBC,
                ConnectionFactoryType.connectionFactoryType(conf("db.connectionType", "customurl", "db.customURL", "jdbc:mysql://h/db")));
    }

    @Test
    void aQuotedValueOfAnAliasKeepsItsSpaces() throws Exception {
        // Whitespace inside the quoted certificate DN is kept, while the spaces around = and
        // between parentheses are removed.
        Files.writeString(folder.resolve("tnsnames.ora"), "ADB = (DESCRIPTION = (ADDRESS=(HOST=a))\n"
                + "   (SECURITY = (SSL_SERVER_CERT_DN = \"CN=adb, O=Oracle Corporation\")))\n");
        assertEquals("jdbc:oracle:thin:@(DESCRIPTION=(RETRY_COUNT=0)(ADDRESS=(HOST=a))(SECURITY=(SSL_SERVER_CERT_DN=\"CN=adb, O=Oracle Corporation\")))",
                url(conf("db.connectionType", "tns", "db.tnsAliasName", "adb", "db.tnsDirectory", folder.toString())));
    }

    @Test
    void theHttpsProxyOfTheBuilderReachesThePool() throws Exception {
        final SecureConfiguration conf = conf("db.hostname", "db1", "db.servicename", "sales");
        final PoolDataSource pool = new OraclePoolConfiguration(new DatabaseURLs().getURL(conf), null, conf)
                .configure(UniversalConnectionPools.instance().builder().httpsProxy(URI.create("http://proxy.example:3128"))).build();
        assertEquals("proxy.example", pool.getConnectionProperties().getProperty("oracle.net.httpsProxyHost"));
        assertEquals("3128", pool.getConnectionProperties().getProperty("oracle.net.httpsProxyPort"));
    }
}
