/*
 * Stand-in for the Oracle JDBC driver's data source: hands out connections to an H2 database (in
 * Oracle compatibility mode) in place of the Oracle database named by the URL.
 *
 * The URL rule: each database service gets its own H2 database, named after the service.
 *   jdbc:oracle:thin:@//host:port/SERVICE[:server][/instance]  -> SERVICE
 *   jdbc:oracle:thin:@host:port/SERVICE, @tcp(s)://host:port/SERVICE -> SERVICE
 *   jdbc:oracle:thin:@host:port:SID                             -> SID
 *   jdbc:oracle:thin:@(DESCRIPTION=...(SERVICE_NAME=S)...) or (SID=S) -> S
 *   jdbc:oracle:thin:@alias                                      -> alias
 * Host and port are ignored; no network connection is made. The H2 databases live in the folder
 * given by the system property "stubs.h2.dir" (default: <java.io.tmpdir>/stubs-h2); the value "mem"
 * keeps them in memory for the life of the JVM. A "jdbc:h2:" URL is used as it is.
 * The H2 URL carries MODE=Oracle;NON_KEYWORDS=KEY,VALUE (so KEY and VALUE can name columns).
 * The user and password (set here or as the "user"/"password" connection properties) are H2's:
 * the first user to open a new database owns it, other users must have been created in it. When a
 * schema named like the user exists, the session starts in it, as an Oracle session starts in its
 * user's schema (see oracle.jdbc.driver.PhysicalConnection.open).
 */
package oracle.jdbc.datasource.impl;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import oracle.jdbc.driver.PhysicalConnection;

public class OracleDataSource implements oracle.jdbc.datasource.OracleDataSource {
    /** System property naming the folder of the H2 databases, or "mem". */
    public static final String H2_FOLDER_PROPERTY = "stubs.h2.dir";

    private static final String PREFIX = "jdbc:oracle:thin:";
    private static final Pattern DESCRIPTOR_NAME = Pattern.compile("(?i)\\((?:SERVICE_NAME|SID)\\s*=\\s*([^)\\s]+)\\s*\\)");
    private static final Pattern HOST_PORT_SID = Pattern.compile("^[^:/]+:\\d+:([^:/?]+)$");

    private String url;
    private String user;
    private String password;
    private Properties connectionProperties = new Properties();
    private int loginTimeout;
    private PrintWriter logWriter;

    @Override
    public void setURL(String url) {
        this.url = url;
    }

    @Override
    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public void setConnectionProperties(Properties properties) {
        this.connectionProperties = new Properties();
        if (properties != null) {
            this.connectionProperties.putAll(properties);
        }
    }

    @Override
    public Properties getConnectionProperties() {
        Properties copy = new Properties();
        copy.putAll(connectionProperties);
        return copy;
    }

    @Override
    public void setSSLContext(SSLContext sslContext) {
        // no network connection is made, so there is no TLS session to configure
    }

    @Override
    public Connection getConnection() throws SQLException {
        return getConnection(user != null ? user : connectionProperties.getProperty("user"),
                password != null ? password : connectionProperties.getProperty("password"));
    }

    @Override
    public Connection getConnection(String username, String pass) throws SQLException {
        if (url == null) {
            throw new SQLException("Invalid Oracle URL specified: OracleDataSource.makeURL", "99999", 17067);
        }
        String database = databaseName(url);
        return PhysicalConnection.open(h2Url(url, database), username, pass, database);
    }

    /** The name of the database service the URL names. */
    static String databaseName(String url) throws SQLException {
        if (url.startsWith("jdbc:h2:")) {
            return url;
        }
        if (!url.startsWith(PREFIX)) {
            throw new SQLException("Invalid Oracle URL specified: " + url, "99999", 17067);
        }
        String rest = url.substring(PREFIX.length());
        int at = rest.indexOf('@');
        rest = (at >= 0 ? rest.substring(at + 1) : rest).trim();
        String name;
        if (rest.startsWith("(")) {
            Matcher m = DESCRIPTOR_NAME.matcher(rest);
            if (!m.find()) {
                throw new SQLException("Invalid connect descriptor: " + rest, "99999", 17067);
            }
            name = m.group(1);
        } else {
            rest = rest.replaceFirst("(?i)^tcps?://", "").replaceFirst("^//", "");
            int query = rest.indexOf('?');
            rest = query >= 0 ? rest.substring(0, query) : rest;
            Matcher sid = HOST_PORT_SID.matcher(rest);
            if (sid.matches()) {
                name = sid.group(1);
            } else if (rest.indexOf('/') >= 0) {
                name = rest.substring(rest.indexOf('/') + 1).split("[:/]")[0];
            } else {
                name = rest;
            }
        }
        name = name.replaceAll("[^A-Za-z0-9_.-]", "_");
        if (name.isEmpty()) {
            throw new SQLException("Invalid Oracle URL specified: " + url, "99999", 17067);
        }
        return name;
    }

    private static final java.util.Set<String> OPENED_IN_MEMORY = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private static String h2Url(String url, String database) {
        if (url.startsWith("jdbc:h2:")) {
            return url;
        }
        String folder = System.getProperty(H2_FOLDER_PROPERTY,
                new File(System.getProperty("java.io.tmpdir"), "stubs-h2").getAbsolutePath());
        if ("mem".equals(folder)) {
            // Only the session that creates a memory database keeps it open for the JVM's life:
            // setting DB_CLOSE_DELAY needs the administrator, whom later users are not.
            String keepOpen = OPENED_IN_MEMORY.add(database) ? ";DB_CLOSE_DELAY=-1" : "";
            return "jdbc:h2:mem:" + database + keepOpen + ";MODE=Oracle;NON_KEYWORDS=KEY,VALUE";
        }
        return "jdbc:h2:file:" + new File(folder, database).getAbsolutePath() + ";MODE=Oracle;NON_KEYWORDS=KEY,VALUE";
    }

    @Override
    public PrintWriter getLogWriter() {
        return logWriter;
    }

    @Override
    public void setLogWriter(PrintWriter out) {
        this.logWriter = out;
    }

    /**
     * The timeout is only stored: opening the H2 connection ignores it, unlike a DataSource that
     * bounds its connection attempt by it.
     */
    @Override
    public void setLoginTimeout(int seconds) {
        this.loginTimeout = seconds;
    }

    @Override
    public int getLoginTimeout() {
        return loginTimeout;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("not a wrapper for " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
