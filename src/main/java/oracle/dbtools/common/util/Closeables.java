package oracle.dbtools.common.util;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLXML;

/**
 * Quietly release resources.
 */
public final class Closeables {

    private Closeables() {
    }

    /**
     * Release each resource, ignoring any failure. A resource is an {@link AutoCloseable}, or a
     * JDBC {@link Clob}, {@link Blob}, {@link SQLXML} or {@link Array}, which are freed. Nulls and
     * other values are skipped.
     *
     * @param resources the resources to release
     */
    public static void close(final Object... resources) {
        if (resources == null) {
            return;
        }
        // Each resource is tried on its own, so one that fails does not stop the rest from being
        // released.
        for (final Object resource : resources) {
            try {
                // AutoCloseable is checked first, so a value of both kinds is closed, not freed.
                // AbstractMethodError is caught too, since a driver built against an older JDBC
                // interface throws it from free.
                if (resource instanceof AutoCloseable) {
                    ((AutoCloseable) resource).close();
                } else if (resource instanceof Clob) {
                    ((Clob) resource).free();
                } else if (resource instanceof Blob) {
                    ((Blob) resource).free();
                } else if (resource instanceof SQLXML) {
                    ((SQLXML) resource).free();
                } else if (resource instanceof Array) {
                    ((Array) resource).free();
                }
            } catch (Exception | AbstractMethodError e) {
                // ignored: the resource is released as far as it can be
            }
        }
    }

    /**
     * @param reader a reader
     * @param others resources to release when the reader is closed
     * @return a reader of the same text that, when closed, also releases the other resources
     */
    public static Reader alsoClose(final Reader reader, final Object... others) {
        return new FilterReader(reader) {
            @Override
            public void close() throws IOException {
                try {
                    // The others are released even when closing the reader throws, and that
                    // exception still propagates.
                    super.close();
                } finally {
                    Closeables.close(others);
                }
            }
        };
    }

}
