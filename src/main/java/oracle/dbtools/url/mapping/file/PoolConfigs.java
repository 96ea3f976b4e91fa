package oracle.dbtools.url.mapping.file;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The pools mapped in the URL mapping file ({@code url-mapping.xml}) of a configuration folder of
 * the older layout, read when first asked for.
 */
@Provides
@ApplicationScoped
public class PoolConfigs {
    /** The name of the URL mapping file in the configuration folder */
    public static final String URL_MAPPING_FILE = "url-mapping.xml";

    private final Log log;
    private final Path file;
    private final PoolConfigsSerializer serializer;
    private volatile List<Pool> pools;

    /**
     * @param log the log
     * @param folder the configuration folder, null when there is none
     * @param serializer reads the file
     */
    @Inject
    public PoolConfigs(final Log log, @Optional @Named("conf-folder") final Path folder, final PoolConfigsSerializer serializer) {
        this.log = log;
        this.file = folder == null ? null : folder.resolve(URL_MAPPING_FILE);
        this.serializer = serializer;
    }

    /**
     * @return the mapped pools; none when there is no file or it cannot be read
     */
    public List<Pool> pools() {
        List<Pool> read = pools;
        if (read == null) {
            read = List.of();
            if (file != null && Files.isRegularFile(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    read = List.copyOf(serializer.read(in));
                } catch (final IOException e) {
                    log.warning("Could not read " + file + ": " + e.getMessage());
                }
            }
            pools = read;
        }
        return read;
    }

    /**
     * A pool mapped in the file.
     * @param name the pool
     * @param basePath the base path of its requests, or null
     * @param host the host of its requests, or null
     */
    public record Pool(String name, String basePath, String host) {
    }
}
