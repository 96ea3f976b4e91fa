/*
 * Checks that SchemaOverride reads per-schema settings from ords_metadata.user_ords_properties.
 * conf keeps only rows whose key is a declared overridable setting and whose value fits that
 * setting's type. publicProperties lists the rows marked PUBLIC. The known settings come from the
 * Settings class through TypeReflections.
 */
package oracle.dbtools.common.config.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static oracle.dbtools.plugin.api.conf.ConfigurationSetting.setting;

import jakarta.inject.Named;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Per-schema setting overrides read from {@code ords_metadata.user_ords_properties}.
 */
class SchemaOverrideTest {
    /**
     * Declares three named settings. MODE and SIZE allow override, and FIXED does not, so a row
     * for test.fixed is never taken.
     */
    @Provides
    abstract static class Settings {
        @Named("test.mode")
        private static final ConfigurationSetting MODE = setting("a").modify().override(true).build();
        @Named("test.size")
        private static final ConfigurationSetting SIZE = setting(1).modify().override(true).build();
        @Named("test.fixed")
        private static final ConfigurationSetting FIXED = setting("f");
    }

    @Test
    void onlyOverridableValidValuesAreKeptAndOnlyPublicRowsAreShown() throws SQLException {
        System.setProperty("stubs.h2.dir", "mem");
        final oracle.jdbc.datasource.impl.OracleDataSource ds = new oracle.jdbc.datasource.impl.OracleDataSource();
        ds.setURL("jdbc:oracle:thin:@//localhost:1521/override007");
        ds.setUser("HR");
        ds.setPassword("hr");
        try (Connection conn = ds.getConnection()) {
            try (Statement stmt = conn.createStatement()) {
                // The four rows cover each case: a valid override, an invalid value, a
                // non-overridable key marked PRIVATE, and an undeclared key with no visibility.
                stmt.execute("insert into ords_metadata.user_ords_properties (key, value, visibility) values"
                        + " ('test.mode', 'b', 'PUBLIC'), ('test.size', 'many', 'PUBLIC'), ('test.fixed', 'g', 'PRIVATE'),"
                        + " ('test.other', 'x', null)");
            }
            final SchemaOverride overrides = new SchemaOverride(FallbackLog.log(), new CacheConfigurations(),
                    TypeReflections.of(Settings.class));
            // Only test.mode with 'b' survives. test.size fails its type, test.fixed is not
            // overridable, and test.other is not declared.
            assertEquals(Map.of("test.mode", "b"), overrides.conf("hr", conn).toMap().entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getText())));
            // Only visibility decides this list, so test.size is shown though its value was
            // rejected above. PRIVATE and null rows are left out.
            assertEquals(List.of("test.mode", "test.size"),
                    overrides.publicProperties("hr", conn).stream().map(UserOrdsProperty::key).collect(Collectors.toList()));
        }
    }
}
