package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * The paths below the context path that a pool folder serves beside its own name, listed one per
 * line in its {@code paths.txt} ({@code #} starts a comment), e.g. {@code /hr/v2}.
 */
final class Paths {
    static final String FILE = "paths.txt";

    private final List<String> paths;

    private Paths(final List<String> paths) {
        // Read-only view of the list built in read().
        this.paths = Collections.unmodifiableList(paths);
    }

    /**
     * @param poolFolder a pool folder
     * @param log the log
     * @return its paths, none when it lists none
     * @throws IOException if the list cannot be read
     */
    static Paths read(final Path poolFolder, final Log log) throws IOException {
        final Path file = poolFolder.resolve(FILE);
        final List<String> paths = new ArrayList<>();
        // No file means no paths. A read failure is thrown as a checked IOException, unlike in
        // Hostnames.
        if (Files.isRegularFile(file)) {
            for (final String line : Files.readAllLines(file)) {
                // Same comment rule as hostnames.txt, but case is kept, duplicates stay and the
                // file's order is kept.
                final String path = line.replaceFirst("#.*", "").trim();
                if (!path.isEmpty()) {
                    paths.add(path);
                }
            }
            log.fine("Paths of " + poolFolder + ": " + paths);
        }
        return new Paths(paths);
    }

    /**
     * @return the paths
     */
    List<String> paths() {
        return paths;
    }
}
