package oracle.dbtools.conf;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.oracle.bmc.auth.ConfigFileAuthenticationDetailsProvider;
import com.oracle.bmc.http.signing.RequestSigningFilter;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.conf.oci.OCIConfiguration;
import oracle.dbtools.conf.remote.RemoteConfiguration;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.web.client.WebClients;

/**
 * Where the configuration comes from, and its global settings.
 * <ul>
 * <li>LOCAL: a folder holding {@code global/settings.xml} and {@code databases/<pool>/pool.xml}</li>
 * <li>LEGACY: a folder holding {@code defaults.xml} and {@code conf/<pool>.xml}</li>
 * <li>REMOTE: an HTTP endpoint ({@code config.url})</li>
 * <li>OCI: the OCI configuration service ({@code config.source=oci})</li>
 * </ul>
 * The server's own settings ({@code ocid}, {@code oci.profile}, {@code config.wallet}) are laid
 * over the settings of a REMOTE or OCI source, which are read once, when first asked for.
 */
public final class ConfigurationContext {
    /** The global settings file of the LOCAL layout */
    public static final String GLOBAL_SETTINGS = "global/settings.xml";
    /** The global settings file of the LEGACY layout */
    public static final String LEGACY_DEFAULTS = "defaults.xml";

    private final Log log;
    private final ConfigurationState state;
    private final Path folder;
    private final URI url;
    private final SecureConfiguration overrides;
    private SecureConfiguration sourceSettings;

    /**
     * Folder contexts take no overrides; an empty map stands in so overrides is never null.
     */
    private ConfigurationContext(Log log, ConfigurationState state, Path folder, URI url) {
        this(log, state, folder, url, ConfigurationMap.empty());
    }

    private ConfigurationContext(Log log, ConfigurationState state, Path folder, URI url, SecureConfiguration overrides) {
        this.log = log;
        this.state = state;
        this.folder = folder;
        this.url = url;
        this.overrides = overrides;
    }

    /**
     * The context of a configuration folder: LEGACY when it (or its {@code ords} sub folder) holds
     * {@code defaults.xml}, else LOCAL
     * @param log the log
     * @param folder the folder
     * @return the context
     */
    public static ConfigurationContext folder(Log log, Path folder) {
        // The path is made absolute and normalized, so folder() and toString do not depend on how
        // it was given.
        Path absolute = folder.toAbsolutePath().normalize();
        // defaults.xml wins, so a folder holding both layouts is read as LEGACY.
        if (Files.isRegularFile(absolute.resolve(LEGACY_DEFAULTS))) {
            return new ConfigurationContext(log, ConfigurationState.LEGACY, absolute, null);
        }
        // The ords sub folder becomes the context's folder, so later paths resolve from it.
        if (Files.isRegularFile(absolute.resolve("ords").resolve(LEGACY_DEFAULTS))) {
            return new ConfigurationContext(log, ConfigurationState.LEGACY, absolute.resolve("ords"), null);
        }
        // LOCAL is the fallback even for a folder that does not exist; its settings then read as
        // empty.
        return new ConfigurationContext(log, ConfigurationState.LOCAL, absolute, null);
    }

    /**
     * The context named by the standalone server's settings
     * @param log the log
     * @param configDir the {@code config.dir} folder, or null
     * @param configUrl the {@code config.url}, or null; a {@code file:} URL names a folder
     * @param configSource the {@code config.source}, {@code oci} for the OCI configuration service, or null
     * @return the context, or null when no configuration is named
     */
    public static ConfigurationContext of(Log log, String configDir, String configUrl, String configSource) {
        return of(log, configDir, configUrl, configSource, ConfigurationMap.empty());
    }

    /**
     * The context named by the standalone server's settings
     * @param log the log
     * @param configDir the {@code config.dir} folder, or null
     * @param configUrl the {@code config.url}, or null; a {@code file:} URL names a folder
     * @param configSource the {@code config.source}, {@code oci} for the OCI configuration service, or null
     * @param overrides the server's own settings, laid over those of a REMOTE or OCI source:
     *        {@code ocid} and {@code oci.profile} (OCI), {@code config.wallet} (REMOTE)
     * @return the context, or null when no configuration is named
     */
    public static ConfigurationContext of(Log log, String configDir, String configUrl, String configSource,
            SecureConfiguration overrides) {
        // config.source=oci takes precedence over config.url and config.dir; a config.url given
        // here becomes the OCI endpoint.
        if ("oci".equalsIgnoreCase(configSource)) {
            return new ConfigurationContext(log, ConfigurationState.OCI, null, configUrl == null ? null : URI.create(configUrl),
                    overrides);
        }
        if (configUrl != null) {
            // URI.create throws IllegalArgumentException for text that is not a valid URI.
            URI uri = URI.create(configUrl);
            // A file: URL goes through folder detection, so it yields LEGACY or LOCAL, never
            // REMOTE. Paths.get needs an absolute file URI.
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                return folder(log, Paths.get(uri));
            }
            return new ConfigurationContext(log, ConfigurationState.REMOTE, null, uri, overrides);
        }
        // config.dir counts only when config.source is not oci and no config.url is given.
        return configDir == null ? null : folder(log, Paths.get(configDir));
    }

    /** @return where the configuration comes from */
    public ConfigurationState state() { return state; }

    /** @return the configuration folder, or null for REMOTE and OCI */
    public Path folder() { return folder; }

    /** @return the configuration endpoint of REMOTE and OCI, or null */
    public URI url() { return url; }

    /** @return the log */
    public Log log() { return log; }

    /** @return whether the layout is LEGACY */
    public boolean isLegacy() { return state == ConfigurationState.LEGACY; }

    /** @return whether the configuration comes from the OCI configuration service */
    public boolean isOCI() { return state == ConfigurationState.OCI; }

    /**
     * The latest version of this context; a folder is read afresh on each use, so it is this one
     * @return the context
     */
    public ConfigurationContext ensureLatest() {
        return this;
    }

    /**
     * The global settings, read afresh
     * @return the settings, empty when the settings file does not exist
     * @throws IOException if the settings cannot be read
     */
    public SecureConfiguration globalSettings() throws IOException {
        // LOCAL and LEGACY read their file on every call; REMOTE and OCI build their source once
        // and reuse it.
        switch (state) {
        case LOCAL:
            return read(folder.resolve(GLOBAL_SETTINGS));
        case LEGACY:
            return read(folder.resolve(LEGACY_DEFAULTS));
        default:
            return sourceSettings();
        }
    }

    /**
     * The settings of the REMOTE endpoint ({@code config.wallet} names the wallet holding its
     * credentials) or of the OCI instance configuration {@code ocid} (signed with the key of the
     * {@code oci.profile} profile of {@code ~/.oci/config})
     */
    private synchronized SecureConfiguration sourceSettings() throws IOException {
        // This is synchronized, so concurrent first calls build only one source. If construction
        // throws, the field stays null and the next call tries again.
        if (sourceSettings == null) {
            if (state == ConfigurationState.REMOTE) {
                // Without config.wallet, the remote source gets no wallet.
                String wallet = overrides.get("config.wallet");
                sourceSettings = new RemoteConfiguration(log, WebClients.getInstance(), url,
                        wallet == null ? null : Wallets.readFile(Paths.get(wallet)), overrides);
            } else {
                // Only OCI reaches this branch, because globalSettings handles LOCAL and LEGACY
                // itself. The same key both signs requests and is passed on to the source.
                ConfigFileAuthenticationDetailsProvider key = new ConfigFileAuthenticationDetailsProvider(overrides.get("oci.profile"));
                sourceSettings = new OCIConfiguration(log, overrides, new RequestSigningFilter(key), key, url, overrides.get("ocid"));
            }
        }
        return sourceSettings;
    }

    private static SecureConfiguration read(Path file) throws IOException {
        // A missing file, or a folder with that name, reads as empty settings rather than as an
        // error.
        return Files.isRegularFile(file) ? ConfigurationMap.read(file) : ConfigurationMap.empty();
    }

    @Override
    public String toString() {
        // This shows the folder for LOCAL and LEGACY and the URL otherwise.
        return state + ":" + (folder != null ? folder : url);
    }

    /**
     * Where the configuration comes from
     */
    public enum ConfigurationState {
        /** A folder in the layout used before version 22 */
        LEGACY,
        /** A configuration folder */
        LOCAL,
        /** An HTTP configuration endpoint */
        REMOTE,
        /** The OCI configuration service */
        OCI
    }
}
