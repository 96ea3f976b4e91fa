/*
 * Stand-in for the document store library's settings (the library is not used here). Written
 * from the calls of part 019.
 */
package oracle.json.common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Settings read from properties; soda.cachingEnabled turns on the collection descriptor cache.
 */
public class Configuration {

    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    protected final Properties params;

    public Configuration(Properties params) {
        this.params = params;
    }

    public boolean isCacheEnabled() {
        return Boolean.parseBoolean(params.getProperty("soda.cachingEnabled", "false"));
    }
}
