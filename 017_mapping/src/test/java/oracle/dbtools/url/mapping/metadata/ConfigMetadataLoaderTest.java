package oracle.dbtools.url.mapping.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.di.FallbackLog;

/**
 * The REST services of a pool's API specifications in its configuration.
 */
class ConfigMetadataLoaderTest {

    private static String spec(final String key, final String method) {
        return """
                {"key":"%s","openAPI":{"servers":[{"url":"/%s"}],"paths":{"/items":{"%s":
                  {"extensions":{"x-dbtools-operation":{"sourceType":"query","source":"select * from items"}}}}}}}
                """.formatted(key, key, method);
    }

    @Test
    void anOperationOfAnotherMethodDoesNotStopTheOtherSpecifications() {
        final ConfigMetadataLoader loader = new ConfigMetadataLoader(FallbackLog.log(), null,
                "{\"apiSpecs\":[" + spec("a", "head") + "," + spec("b", "get") + "]}");

        final List<MetadataLoader.Service> services = loader.getServices();

        assertEquals(List.of("/b/"), services.stream().map(MetadataLoader.Service::basePath).toList());
        assertEquals(MetadataLoader.Method.GET, services.get(0).method());
    }
}
