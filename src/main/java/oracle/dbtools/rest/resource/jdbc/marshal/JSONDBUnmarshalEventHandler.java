package oracle.dbtools.rest.resource.jdbc.marshal;

import java.util.Map;

import oracle.dbtools.json.marshal.JSONParameterUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.raptor.datatypes.DataType;

/**
 * Builds the values of the request parameters that have a database data type from the properties
 * of a JSON payload of the same name.
 */
public interface JSONDBUnmarshalEventHandler extends JSONParameterUnmarshalEventHandler {
    /**
     * @param name a parameter name
     * @return true when the values of the parameter are built by this handler
     */
    boolean acceptsParameter(String name);

    /**
     * Builds a {@link JSONDBUnmarshalEventHandler}.
     */
    interface Builder extends JSONParameterUnmarshalEventHandler.Builder {
        JSONDBUnmarshalEventHandler build();

        Builder scopeProvider(JSONUnmarshalScopeProvider scopeProvider);

        Builder allowFragment(boolean allowFragment);

        Builder pruneLinks(boolean pruneLinks);

        /**
         * The data types by which the built handler reads the values of the parameters it accepts,
         * keyed by name.
         */
        Builder dataTypeMap(Map<String, DataType> dataTypeMap);
    }
}
