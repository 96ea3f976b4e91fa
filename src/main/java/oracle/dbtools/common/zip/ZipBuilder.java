package oracle.dbtools.common.zip;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a zip archive, one entry at a time.
 */
public final class ZipBuilder implements AutoCloseable {

    private final ZipOutputStream zip;

    /**
     * @param out where to write the archive
     */
    public ZipBuilder(final OutputStream out) {
        // Entries are written with ZipOutputStream's default method and level.
        this.zip = new ZipOutputStream(out);
    }

    /**
     * @param name    the path of the entry in the archive
     * @param content the content of the entry; it is read to its end but not closed
     * @return this builder
     * @throws IOException when reading or writing fails
     */
    public ZipBuilder addEntry(final String name, final InputStream content) throws IOException {
        // ZipOutputStream rejects a name already written with a ZipException.
        zip.putNextEntry(new ZipEntry(name));
        // transferTo closes neither stream, so the caller still owns content.
        content.transferTo(zip);
        // Closing the entry completes its data, sizes and checksum before the next entry starts.
        zip.closeEntry();
        return this;
    }

    /**
     * Finish the archive and close the stream it is written to.
     *
     * @throws IOException when writing fails
     */
    @Override
    public void close() throws IOException {
        // Closing writes the archive's central directory; without it the archive cannot be read.
        // It also closes the underlying stream.
        zip.close();
    }
}
