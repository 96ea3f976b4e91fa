package oracle.dbtools.plugin.api.json.objects;

/**
 * Reads JSON texts as Java values.
 */
public interface JSONObjects {

    /**
     * @param text a JSON text
     * @return its value: a {@link JSONObject}, a {@link JSONArray}, a {@link String}, a
     *         {@link java.math.BigDecimal}, a {@link Boolean}, or null
     * @throws oracle.dbtools.plugin.api.json.JSONIOException when the text is not valid JSON
     */
    Object read(String text);
}
