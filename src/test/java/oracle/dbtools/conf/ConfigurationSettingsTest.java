package oracle.dbtools.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import jakarta.inject.Named;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.MissingDependencyException;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.entrypoint.WebApplicationEntryPoint;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * The settings of a configuration folder, bound as the program starts: converted to the declared
 * types, defaults for what is not set, secrets kept secret and masked in the log; then a pool's
 * snapshot with the schema's overrides laid over it.
 */
class ConfigurationSettingsTest {
    enum Mode { DISABLED, POOL, SCHEMA }

    /** Settings a part declares */
    @Provides
    static final class TestSettings {
        @Named("test.timeout")
        static final ConfigurationSetting TIMEOUT = ConfigurationSetting.setting(new TimeDuration(5, TimeUnit.SECONDS));
        @Named("test.retries")
        static final ConfigurationSetting RETRIES = ConfigurationSetting.setting(3);
        @Named("test.mode")
        static final ConfigurationSetting MODE = ConfigurationSetting.setting(Mode.class, Mode.DISABLED, null);
        @Named("test.key")
        static final ConfigurationSetting KEY = ConfigurationSetting.setting().secure(true).type(TextSecret.class).build();
        @Named("test.interval")
        static final ConfigurationSetting INTERVAL = ConfigurationSetting.setting(new TimeDuration(10, TimeUnit.SECONDS));
        @Named("security.token.exchange.origins")
        static final ConfigurationSetting ORIGINS = ConfigurationSetting.setting().type(String.class).build();
    }

    static final class CapturingLog implements Log {
        final List<String> lines = new ArrayList<>();

        @Override
        public synchronized void log(Level level, String message, Throwable error) {
            lines.add(message);
        }

        @Override
        public boolean isLoggable(Level level) {
            return true;
        }
    }

    @TempDir
    Path folder;

    private ApplicationContext start(CapturingLog log) throws IOException {
        Files.createDirectories(folder.resolve("global"));
        ConfigurationMap global = ConfigurationMap.builder().add("test.timeout", "30s").add("test.mode", "pool")
                .add("test.key", SecretsUtil.toTextSecret("s3cret".toCharArray(), false)).add("test.interval", "often")
                .add("security.token.exchange.origins", "https://a.example not-an-origin").build();
        try (InputStream in = global.asInputStream()) {
            Files.copy(in, folder.resolve(ConfigurationContext.GLOBAL_SETTINGS));
        }
        return WebApplicationEntryPoint.builder(log, ConfigurationContext.folder(log, folder))
                .types(List.of(TestSettings.class)).build();
    }

    @Test
    void globalSettingsAreBoundAsTheirTypes() throws IOException {
        try (ApplicationContext app = start(new CapturingLog())) {
            Services services = app.services();
            assertEquals(new TimeDuration(30, TimeUnit.SECONDS), services.acquire(TypeQualifier.named(TimeDuration.class, "test.timeout")));
            assertEquals(3, services.acquire(TypeQualifier.named(Integer.class, "test.retries")));
            assertEquals(Mode.POOL, services.acquire(TypeQualifier.named(Mode.class, "test.mode")));
            assertEquals("s3cret", SecretsUtil.decryptSecret(services.acquire(TypeQualifier.named(TextSecret.class, "test.key"))));
            // a value that is not a duration is left unbound rather than replaced by the default
            assertThrows(MissingDependencyException.class,
                    () -> services.acquire(TypeQualifier.named(TimeDuration.class, "test.interval")));
        }
    }

    @Test
    void poolSnapshotTakesSchemaOverridesAndMasksSecrets() throws IOException {
        CapturingLog log = new CapturingLog();
        try (ApplicationContext app = start(log)) {
            SecureConfiguration pool = ConfigurationMap.builder().add(app.services().acquire(ConfigurationContext.class).globalSettings())
                    .add("test.retries", "5").add("test.mode", "schema").build();
            ProcessedConfigurationSettingsSnapshot snapshot = app.services().acquire(ProcessedConfigurationSettingsProvider.class)
                    .snapshot(pool).overrideWith(Map.of("test.mode", Mode.DISABLED), log);
            try (Services request = new ConfigurationSettings(log, pool).injectProcessed(app.services().modify(), snapshot).build("request")) {
                assertEquals(5, request.acquire(TypeQualifier.named(Integer.class, "test.retries")));
                assertEquals(Mode.DISABLED, request.acquire(TypeQualifier.named(Mode.class, "test.mode")));
                assertEquals(new TimeDuration(30, TimeUnit.SECONDS), request.acquire(TypeQualifier.named(TimeDuration.class, "test.timeout")));
                assertEquals(pool, request.acquire(SecureConfiguration.class));
            }
            assertTrue(log.lines.contains("Injecting setting: test.key = ********"), log.lines::toString);
            assertTrue(log.lines.contains("Injecting setting: security.token.exchange.origins = partial"), log.lines::toString);
            assertTrue(log.lines.contains("Ignoring syntactically incorrect time duration value for setting: test.interval"));
            assertFalse(log.lines.stream().anyMatch(line -> line.contains("s3cret") || line.contains("a.example")));
        }
    }
}
