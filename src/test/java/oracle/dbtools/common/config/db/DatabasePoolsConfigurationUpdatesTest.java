/*
 * Checks how DatabasePoolsConfigurationUpdates stores, lists and removes pool files under a
 * configuration folder, and how DatabasePools reacts to them. The folder has defaults.xml at its
 * root and per-pool files at conf/<name>_pu.xml. One DataSourceConfigurationsProvider is given to
 * both DatabasePools and the updates object, so a stored file is seen by the pools. Pool identity
 * is compared before and after each store to show which writes rebuild the apex pool. Paths that
 * leave the folder or are not pool files are rejected.
 */
package oracle.dbtools.common.config.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.zip.ZipBuilder;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The pool files of the older configuration layout taken in and out as the program joins it
 * (configuration provider, pools, updates), over the database stand-in.
 */
class DatabasePoolsConfigurationUpdatesTest {

    @Test
    void poolFilesInAndOut(@TempDir final Path folder) throws Exception {
        System.setProperty("stubs.h2.dir", "mem");
        Files.createDirectories(folder.resolve("conf"));
        Files.writeString(folder.resolve("defaults.xml"), pool("db.servicename", "updates007"));
        Files.writeString(folder.resolve("conf/apex_pu.xml"), pool("db.username", "ORDS_PUBLIC_USER"));
        final Log log = FallbackLog.log();
        final DataSourceConfigurationsProvider confs = new DataSourceConfigurationsProvider(log, IOStreamsProvider.getInstance(),
                false, null, folder, false);
        final DatabasePools pools = new DatabasePools(log, confs, new ConfiguredPoolDataSourceImplLoader(log));
        // The updates object shares confs and pools with the lines above. A store can only rebuild
        // the apex pool because both use the same provider.
        final DatabasePoolsConfigurationUpdates updates = new DatabasePoolsConfigurationUpdates(confs, pools);
        final DataSourceIdentifier apex = DataSourceIdentifier.builder("apex").poolType(PoolType.ORDS_PUBLIC_USER).build();
        // The pool is kept to compare by identity: assertSame means it was left in place, and
        // assertNotSame means it was rebuilt.
        final DatabasePool pool = pools.dataSource(apex);

        // another pool's file leaves the pool be, its own file rebuilds it
        assertTrue(updates.store("conf/sales_pu.xml", in(pool("db.username", "SALES"))));
        assertSame(pool, pools.dataSource(apex));
        // Rewriting apex's own file makes the next dataSource call return a new pool, and
        // conf(apex) then shows the new jdbc.MaxLimit of "3".
        assertTrue(updates.store("conf/apex_pu.xml", in(pool("db.username", "ORDS_PUBLIC_USER", "jdbc.MaxLimit", "3"))));
        assertNotSame(pool, pools.dataSource(apex));
        assertEquals("3", pools.conf(apex).get("jdbc.MaxLimit"));

        final ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (ZipBuilder zip = new ZipBuilder(archive)) {
            // retrieve writes each pool file into the zip under its path relative to the folder.
            // The names checked below include the sales file stored a moment earlier.
            updates.retrieve(zip);
        }
        final Set<String> names = new HashSet<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive.toByteArray()))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        assertEquals(Set.of("defaults.xml", "conf/apex_pu.xml", "conf/sales_pu.xml"), names);

        assertTrue(updates.remove("conf/sales_pu.xml"));
        // The first remove deleted the file, so a second remove of the same path throws
        // NoSuchFileException rather than returning false.
        assertThrows(NoSuchFileException.class, () -> updates.remove("conf/sales_pu.xml"));
        // The path resolves outside the folder, so it throws AccessDeniedException, and the next
        // line checks that nothing was written there.
        assertThrows(AccessDeniedException.class, () -> updates.store("conf/../../outside.xml", in(pool())));
        assertFalse(Files.exists(folder.getParent().resolve("outside.xml")));
        // A path that is not defaults.xml or a conf pool file is refused with false, not with an
        // exception.
        assertFalse(updates.store("global/settings.xml", in(pool())));
    }

    /**
     * Builds a Java properties XML document from alternating key/value arguments, e.g.
     * pool("db.username", "SALES") gives one entry. The count of arguments must be even. Text is
     * inserted as is, so it must hold no XML markup characters.
     */
    private static String pool(final String... entries) {
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n");
        for (int i = 0; i < entries.length; i += 2) {
            xml.append("<entry key=\"").append(entries[i]).append("\">").append(entries[i + 1]).append("</entry>\n");
        }
        return xml.append("</properties>\n").toString();
    }

    private static InputStream in(final String text) {
        // UTF-8 matches the encoding named in the XML declaration.
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
