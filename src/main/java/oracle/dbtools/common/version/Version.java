package oracle.dbtools.common.version;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The name and version of the product, read from {@code version.properties} beside this class.
 */
public final class Version {

    /** The product's version */
    public static final Version INSTANCE = new Version();

    private final String productName;
    private final String version;

    /**
     * INSTANCE is built when the class loads, so a read failure here surfaces as a class
     * initialization error. A missing file is not an error: it yields empty values.
     */
    private Version() {
        final Properties properties = new Properties();
        try (InputStream in = Version.class.getResourceAsStream("version.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The "" defaults keep the getters from ever returning null; with both empty, toString
        // gives a single space.
        this.productName = properties.getProperty("product.name", "");
        this.version = properties.getProperty("product.version", "");
    }

    /**
     * @return the name of the product
     */
    public String getProductName() {
        return productName;
    }

    /**
     * @return the version of the product, e.g. {@code 1.0.0}
     */
    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return productName + " " + version;
    }
}
