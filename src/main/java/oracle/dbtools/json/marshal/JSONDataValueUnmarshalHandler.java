package oracle.dbtools.json.marshal;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.marshal.DataValueUnmarshalHandler;

/**
 * Builds a data value of a database type from the values of a JSON text: each JSON value starts,
 * fills and ends a data value.
 */
public class JSONDataValueUnmarshalHandler extends DataValueUnmarshalHandler {

    /**
     * @param datatype the database type of the value built
     */
    public JSONDataValueUnmarshalHandler(final DataType datatype) {
        // Adds nothing to DataValueUnmarshalHandler; the type given decides what is built.
        super(datatype);
    }
}
