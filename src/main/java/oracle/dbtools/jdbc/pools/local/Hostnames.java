package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The hosts a pool folder serves, listed one per line in its {@code hostnames.txt} ({@code #}
 * starts a comment). A pool with hosts serves every request for them, below the context path.
 */
final class Hostnames {
    static final String FILE = "hostnames.txt";

    private Hostnames() {
    }

    /**
     * @param poolFolder a pool folder
     * @return true when it lists hosts
     */
    static boolean hasHostnames(final Path poolFolder) {
        return !read(poolFolder).isEmpty();
    }

    /**
     * @param poolFolder a pool folder
     * @return its hosts in lower case, none when it lists none
     */
    static Set<String> read(final Path poolFolder) {
        final Path file = poolFolder.resolve(FILE);
        // Keeps the file's order, and a host listed twice, even in different case, counts once.
        final Set<String> hosts = new LinkedHashSet<>();
        // A missing file, or a folder in its place, means no hosts rather than an error.
        if (Files.isRegularFile(file)) {
            try {
                for (final String line : Files.readAllLines(file)) {
                    // Everything from the first # on is dropped, then blanks are trimmed; e.g. "
                    // Hr-Host # main" gives "hr-host" after lower-casing.
                    final String host = line.replaceFirst("#.*", "").trim();
                    if (!host.isEmpty()) {
                        hosts.add(host.toLowerCase(Locale.ROOT));
                    }
                }
            } catch (final IOException e) {
                // Unchecked so that the loader's stream filter can call this; a read failure
                // propagates instead of reading as no hosts.
                throw new UncheckedIOException(e);
            }
        }
        return hosts;
    }
}
