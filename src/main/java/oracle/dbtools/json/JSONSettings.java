package oracle.dbtools.json;

import java.util.Locale;

import oracle.dbtools.common.SecureConfiguration;

/**
 * Settings of JSON rendering.
 */
public final class JSONSettings {

    /**
     * Never instantiated.
     */
    private JSONSettings() {
    }

    /**
     * How spatial geometry (SDO_GEOMETRY) values are rendered in JSON: as an object of their
     * attributes, or as GeoJSON. Set by {@code json.sdo.rendering}.
     */
    public enum SDORendering {
        /** An object holding the geometry's attributes */
        OBJECT,
        /** A GeoJSON geometry */
        GEOJSON;

        /** The setting that chooses the rendering */
        private static final String SETTING = "json.sdo.rendering";

        /**
         * @param conf a configuration, may be null
         * @return the rendering it sets; {@link #OBJECT} when it sets none
         * @throws IllegalArgumentException when the setting names no rendering
         */
        public static SDORendering from(final SecureConfiguration conf) {
            final String text = conf == null ? null : conf.get(SETTING);
            // A blank value counts as unset. Trimming and upper-casing in Locale.ROOT make "
            // geojson " select GEOJSON under any default locale. Any other name makes valueOf
            // throw.
            return text == null || text.isBlank() ? OBJECT : valueOf(text.trim().toUpperCase(Locale.ROOT));
        }
    }
}
