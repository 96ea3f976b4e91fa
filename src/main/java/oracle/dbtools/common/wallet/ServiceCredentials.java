package oracle.dbtools.common.wallet;

import javax.sql.DataSource;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.core.jdbc.DataSourceBuilder;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * The credentials of a pool: its own user ({@code db.username} / {@code db.password}), the
 * administrator ({@code db.adminUser} / {@code db.adminUser.password}) and, for the container
 * database, {@code db.cdb.adminUser} / {@code db.cdb.adminUser.password}.
 */
public final class ServiceCredentials {

    private final String user;
    private final TextSecret password;
    private final String adminUser;
    private final TextSecret adminPassword;
    private final String cdbAdminUser;
    private final TextSecret cdbAdminPassword;

    /**
     * The values are stored as given; any of them may be null.
     */
    private ServiceCredentials(final String user, final TextSecret password, final String adminUser,
            final TextSecret adminPassword, final String cdbAdminUser, final TextSecret cdbAdminPassword) {
        this.user = user;
        this.password = password;
        this.adminUser = adminUser;
        this.adminPassword = adminPassword;
        this.cdbAdminUser = cdbAdminUser;
        this.cdbAdminPassword = cdbAdminPassword;
    }

    /**
     * @param conf the pool's configuration
     * @return its administrator credentials
     */
    public static ServiceCredentials from(final SecureConfiguration conf) {
        // Names come from get and passwords from getSecret, so the passwords stay wrapped as
        // TextSecret here.
        return new ServiceCredentials(conf.get("db.username"), conf.getSecret("db.password"), conf.get("db.adminUser"), conf.getSecret("db.adminUser.password"),
                conf.get("db.cdb.adminUser"), conf.getSecret("db.cdb.adminUser.password"));
    }

    /**
     * @return true when both the administrator's user name and password are configured
     */
    public boolean hasAdmin() {
        // An empty user name counts as absent, while the password only has to be non-null.
        return adminUser != null && !adminUser.isEmpty() && adminPassword != null;
    }

    /**
     * @return the administrator's user name, or null
     */
    public String adminUser() {
        return adminUser;
    }

    /**
     * @return the administrator's password, or null
     */
    public TextSecret adminPassword() {
        return adminPassword;
    }

    /**
     * @return true when both the container database administrator's user name and password are
     *         configured
     */
    public boolean hasCDBAdmin() {
        // This is the same rule as hasAdmin: an empty name counts as absent, and the password only
        // has to be non-null.
        return cdbAdminUser != null && !cdbAdminUser.isEmpty() && cdbAdminPassword != null;
    }

    /**
     * @return the container database administrator's user name, or null
     */
    public String cdbAdminUser() {
        return cdbAdminUser;
    }

    /**
     * @return the container database administrator's password, or null
     */
    public TextSecret cdbAdminPassword() {
        return cdbAdminPassword;
    }

    /**
     * Apply the pool's own user and password to its data source, when configured. The
     * administrator credentials are used for their own connections only.
     *
     * @param dataSource the builder of the pool's data source
     */
    public <T extends DataSource> void configure(final DataSourceBuilder<T> dataSource) {
        // Without a non-empty user nothing is applied, not even a configured password, so the
        // builder keeps whatever user it already had.
        if (user != null && !user.isEmpty()) {
            dataSource.user(user);
            // A user without a password leaves the builder's password as it was.
            if (password != null) {
                dataSource.password(password);
            }
        }
    }
}
