package oracle.dbtools.installer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.core.jdbc.OracleDataSources;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.cli.UsersSecret;
import oracle.dbtools.plugin.api.logging.Log;

import oracle.jdbc.datasource.OracleDataSource;

/**
 * Installs a product's schema objects in a pluggable database, or removes them, as the
 * administrator user: runs the product's script {@code oracle/dbtools/<product.abbreviation>/install/install.sql}
 * (or {@code uninstall.sql} when {@code installer=uninstall}) from the class path over the
 * connection to {@code db.url}. An uninstall that keeps the metadata ({@code baas_uninstall_mode=2})
 * leaves the schema objects in place. With {@code log.folder} the statements run are written to a
 * log file there. The work is done by {@link Builder#build()}.
 */
public final class GenericPDBInstall {
    /** baas_uninstall_mode value that keeps the metadata */
    private static final String KEEP_METADATA = "2";

    private final Log log;
    private final SecureConfiguration options;

    private GenericPDBInstall(final Log log, final SecureConfiguration options) {
        this.log = log;
        this.options = options;
    }

    public static Builder builder(final Log log, final SecureConfiguration options) {
        return new Builder(log, options);
    }

    private void run() throws InstallerException {
        // Any installer value other than "uninstall", including none, runs the install.
        final boolean uninstall = "uninstall".equals(options.get("installer"));
        // product.name is used only in messages; the script path always uses product.abbreviation.
        final String product = options.get("product.name", options.get("product.abbreviation"));
        // Mode 2 returns before reading the script or connecting, so no log file is written.
        if (uninstall && KEEP_METADATA.equals(options.get("baas_uninstall_mode"))) {
            log.info(InstallCommandLineMessages.get("INSTALL_DONE", product, "uninstall", "metadata kept", options.get("db-pool", "")));
            return;
        }
        // A missing abbreviation yields the path oracle/dbtools/null/install/..., which normally
        // fails as not found.
        final String script = "oracle/dbtools/" + options.get("product.abbreviation") + "/install/"
                + (uninstall ? "uninstall.sql" : "install.sql");
        // The script is read and split before connecting, so a missing script never opens a
        // connection.
        final List<String> statements = statements(script);
        final String url = options.get("db.url");
        final String user = options.get(UsersSecret.ADMIN_USER);
        final OracleDataSource dataSource;
        try {
            // Only a failure to build the data source is reported as ERR_CONNECT; a login failure
            // at getConnection below is reported as ERR_SCRIPT.
            dataSource = OracleDataSources.instance().builder().url(url).user(user)
                    .password(options.getSecret(UsersSecret.ADMIN_PASSWORD)).build();
        } catch (final SQLException e) {
            throw new InstallerException(InstallCommandLineMessages.get("ERR_CONNECT", url, user, e.getMessage()), e);
        }
        final StringBuilder record = new StringBuilder();
        // All statements run in order on one connection and Statement. The first failure stops the
        // rest, and nothing here rolls back the statements already run.
        try (Connection conn = dataSource.getConnection(); Statement stmt = conn.createStatement()) {
            for (final String sql : statements) {
                log.fine(sql);
                // Each statement is recorded before it runs, so after a failure the log ends with
                // that statement followed by the error text.
                record.append(sql).append(";\n");
                stmt.execute(sql);
            }
        } catch (final SQLException e) {
            record.append("-- ").append(e.getMessage()).append('\n');
            throw new InstallerException(InstallCommandLineMessages.get("ERR_SCRIPT", script, e.getMessage()), e);
        } finally {
            // The log is written after both success and failure. If writing it fails after a
            // statement failure, its InstallerException replaces the ERR_SCRIPT one.
            writeLog(uninstall, record);
        }
        log.info(InstallCommandLineMessages.get("INSTALL_DONE", product, uninstall ? "uninstall" : "install",
            script, options.get("db-pool", "")));
    }

    /** Writes the statements run to {@code <log.folder>/<abbreviation>_<install|uninstall>_<time>.log}, when log.folder is set. */
    private void writeLog(final boolean uninstall, final CharSequence record) throws InstallerException {
        final String folder = options.get("log.folder");
        if (folder == null) {
            return;
        }
        final String name = options.get("product.abbreviation") + (uninstall ? "_uninstall_" : "_install_")
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")) + ".log";
        try {
            // The folder must already exist; Files.writeString creates no directories.
            Files.writeString(Path.of(folder, name), record);
        } catch (final IOException e) {
            throw new InstallerException(e.getMessage(), e);
        }
    }

    /** The statements of the script: text up to a line that ends with ';', without "--" comment lines. */
    private static List<String> statements(final String script) throws InstallerException {
        final String text;
        try (InputStream in = GenericPDBInstall.class.getClassLoader().getResourceAsStream(script)) {
            if (in == null) {
                throw new InstallerException(InstallCommandLineMessages.get("ERR_SCRIPT", script, "not found"));
            }
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (final IOException e) {
            throw new InstallerException(InstallCommandLineMessages.get("ERR_SCRIPT", script, e.getMessage()), e);
        }
        final List<String> statements = new ArrayList<>();
        final StringBuilder current = new StringBuilder();
        // Splits on LF or CRLF; a "--" comment that follows code on the same line is kept.
        for (final String line : text.split("\r?\n")) {
            final String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("--")) {
                continue;
            }
            current.append(line).append('\n');
            // Example: the lines "CREATE TABLE t (" and "  id NUMBER);" produce "CREATE TABLE t
            // (\n  id NUMBER)".
            if (trimmed.endsWith(";")) {
                final String sql = current.toString().trim();
                // Only the final ';' is removed, so the driver receives the statement without its
                // terminator.
                statements.add(sql.substring(0, sql.length() - 1));
                current.setLength(0);
            }
        }
        // Text after the last line ending in ';' is dropped without error.
        return statements;
    }

    public static final class Builder {
        private final Log log;
        private final SecureConfiguration options;

        private Builder(final Log log, final SecureConfiguration options) {
            this.log = log;
            this.options = options;
        }

        /**
         * Runs the install or uninstall.
         *
         * @throws InstallerException when the script is missing, the connection fails or a statement fails
         */
        public GenericPDBInstall build() throws InstallerException {
            final GenericPDBInstall install = new GenericPDBInstall(log, options);
            // The work runs inside build, so a returned instance means every statement succeeded.
            install.run();
            return install;
        }
    }
}
