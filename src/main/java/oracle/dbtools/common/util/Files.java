package oracle.dbtools.common.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * File system checks and actions that do not throw for the common cases.
 */
public final class Files {

    private Files() {
    }

    /**
     * @param path a path, may be null
     * @return true when the path is not null and a file or folder exists there
     */
    public static boolean exists(final Path path) {
        return path != null && java.nio.file.Files.exists(path);
    }

    /**
     * @param path a path, may be null
     * @return true when the path is not null and a folder exists there
     */
    public static boolean isDirectory(final Path path) {
        return path != null && java.nio.file.Files.isDirectory(path);
    }

    /**
     * @param path a path, may be null
     * @return true when the path is not null and a regular file exists there
     */
    public static boolean isRegularFile(final Path path) {
        // An empty option list follows symbolic links, so a link to a regular file counts.
        return path != null && java.nio.file.Files.isRegularFile(path, new LinkOption[0]);
    }

    /**
     * Create a folder and any missing parent folder.
     *
     * @param path the folder
     * @throws IOException when it cannot be created
     */
    public static void mkdirs(final Path path) throws IOException {
        if (path != null) {
            // Null does nothing. An existing folder is not an error, but an existing non-folder
            // file at the path is.
            java.nio.file.Files.createDirectories(path);
        }
    }

    /**
     * Open a file for writing, creating it and its folder when missing and replacing its content.
     *
     * @param path the file
     * @return a stream writing the file
     * @throws IOException when it cannot be opened
     */
    public static OutputStream outputStream(final Path path) throws IOException {
        // Made absolute first so that a bare name such as "out.txt" has a parent folder. A root
        // path has no parent, which mkdirs skips.
        mkdirs(path.toAbsolutePath().getParent());
        // With the default options the file is created when missing and truncated when present.
        return java.nio.file.Files.newOutputStream(path);
    }

    /**
     * @param path a file path, may be null
     * @return the file, or null when the path is null
     */
    public static File file(final String path) {
        return path == null ? null : Paths.get(path).toFile();
    }
}
