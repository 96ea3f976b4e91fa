package oracle.dbtools.rest.resource.jdbc.writer;

import java.sql.SQLException;

import oracle.dbtools.json.JSONSettings;
import oracle.dbtools.json.marshal.JSONDataValueMarshalHandler;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.oracle.sql.CURSOR;
import oracle.dbtools.raptor.datatypes.util.StringValue;
import oracle.sql.VECTOR;
import oracle.sql.json.OracleJsonVector;

/**
 * JSON item writer plugin that renders JDBC bind values recognized by a
 * DBTools data value marshal handler. 
 */
public class JSONDataValueWriter extends JSONAbstractWriterPlugin implements JSONItemWriterPlugin {
    
    /**
     * The marshal handler used for rendering data values.
     */
    private final JSONDataValueMarshalHandler dvMarshal;
    
    /**
     * Creates new {@code JSONDataValueWriter} instance.
     * 
     * @param context JSON writer plugin context
     */
    public JSONDataValueWriter(Context context) { 
        super(context);
        dvMarshal = new JSONDataValueMarshalHandler(context.getJSONWriter(), 
                JSONSettings.SDORendering.from(context.getDependencies().conf));
   }

    @Override
    public boolean isSupportedValue(Object item) {
        // VECTOR and JSON vector values are accepted even when the data value itself reports that
        // it is not supported.
        return item instanceof DataValue &&
                ( ((DataValue) item).isSupported() || isVectorTypedValue( (DataValue) item )
                        || isJsonVectorTypedValue((DataValue) item) );
    }

    @Override
    public void writeValue(Object item) throws SQLException {
        writeValue( (DataValue) item );
    }

    /**
     * Write JSON value.
     * <p>
     * Data value marshal/bind handler receives all supported datatypes.
     * {@code CURSOR} data values and {@code VECTOR} typed values are streamed
     * to column value JSON using the item writer.
     * 
     * @param value JDBC bind value
     * @throws SQLException raised on data access error
     */
    private void writeValue( final DataValue value ) throws SQLException {
        // The null checks let a null value fall through to the marshal handler.
        if ( value != null && value.getDataType() instanceof CURSOR ) {
            /*
             * Write REF CURSOR columns.
             */
            getContext().getItemWriter().writeValue(value.getTypedValue());
        }
        else if (value != null && value.getTypedValue() instanceof VECTOR) {
        	getContext().getItemWriter().writeValue(value.getTypedValue());
        } else {
            dvMarshal.marshal(value);
        }
    }
    
    private boolean isVectorTypedValue( final DataValue dataValue ) {
        return dataValue.getTypedValue() instanceof VECTOR;
    }
    
    private boolean isJsonVectorTypedValue( final DataValue dataValue ) {
        return dataValue.getTypedValue() instanceof OracleJsonVector;
    }

    @Override
    public boolean isSupportedHyperlinkValue(Object value) {
        return false;
    }

    @Override
    public String getHyperlinkValue(Object value) {
        return null;
    }
    
    private String getStringValue(Object value) {
        if (value instanceof DataValue && ((DataValue)value).isSupported()) {
            StringValue sv = ((DataValue)value).getStringValue();
            if (!sv.isNull()) {
                return sv.toString();
            }
        }
        return null;
    }
    
}
