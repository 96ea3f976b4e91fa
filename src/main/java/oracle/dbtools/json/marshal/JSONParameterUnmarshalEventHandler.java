package oracle.dbtools.json.marshal;

/**
 * Builds the value of a request parameter from a JSON payload.
 */
public interface JSONParameterUnmarshalEventHandler extends JSONUnmarshalEventHandler {

    /**
     * Builds a {@link JSONParameterUnmarshalEventHandler}.
     */
    interface Builder {
    }
}
