package oracle.dbtools.json.marshal;

import java.io.IOException;
import java.math.BigDecimal;

import oracle.dbtools.json.JSONSettings;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.EncodeAs;
import oracle.dbtools.raptor.datatypes.util.StringValue;

/**
 * Writes data values of database types as JSON values, as their type's encoding says: a number, a
 * boolean, JSON text copied as is, or else a string.
 */
public class JSONDataValueMarshalHandler {

    /**
     * One streams provider is shared by all handlers for copying JSON text.
     */
    private static final JSONStreamsProvider STREAMS = new JSONStreamsProvider();

    private final JSONWriter json;
    private final JSONSettings.SDORendering sdoRendering;

    /**
     * @param json         where the values are written
     * @param sdoRendering how spatial geometry values are rendered
     */
    public JSONDataValueMarshalHandler(final JSONWriter json, final JSONSettings.SDORendering sdoRendering) {
        this.json = json;
        this.sdoRendering = sdoRendering;
    }

    /**
     * @param value the value to write; null or a null value is written as {@code null}
     */
    public void marshal(final DataValue value) {
        // A Java null, a null data value, and a null or null-valued string all write JSON null.
        final StringValue text = value == null || value.isNull() ? null : value.getStringValue();
        if (text == null || text.isNull()) {
            json.nullValue();
            return;
        }
        // A value without a data type is written as a string.
        final EncodeAs encoding = value.getDataType() == null ? EncodeAs.STRING : value.getDataType().getEncodeAs();
        switch (encoding) {
        case NUMBER:
            // Surrounding blanks are trimmed and the scale is kept, e.g. " 12.50 " writes 12.50.
            // Text that is not a decimal number throws NumberFormatException.
            json.value(new BigDecimal(text.toString().trim()));
            break;
        case BOOLEAN:
            // Only "true", in any case, gives true; any other text, e.g. "1" or "yes", writes
            // false.
            json.value(Boolean.parseBoolean(text.toString().trim()));
            break;
        case JSON:
            // JSON text is re-emitted token by token rather than pasted. A blank text writes
            // nothing at all.
            copy(text.toString());
            break;
        default:
            json.value(text.toString());
        }
    }

    private void copy(final String text) {
        try (JSONReader reader = STREAMS.jsonReader(text)) {
            while (reader.hasNext()) {
                // Tokens go out in the order read, so the text's structure is reproduced. The
                // writer must be at a point where a value may start.
                json.append(reader.next());
            }
        } catch (IOException e) {
            throw new JSONIOException(e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return "JSONDataValueMarshalHandler(" + sdoRendering + ")";
    }
}
