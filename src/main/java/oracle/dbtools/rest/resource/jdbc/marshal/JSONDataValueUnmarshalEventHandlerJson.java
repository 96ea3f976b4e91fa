package oracle.dbtools.rest.resource.jdbc.marshal;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.json.marshal.JSONDataValueUnmarshalHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.marshal.DataValueUnmarshalHandler;
import oracle.dbtools.rest.requests.marshal.JSONRequestUnmarshalEventHandler;

/**
 * A {@link DataValue} unmarshal event handler using DBTools JSON.
 * <p>
 * The handler buffers the JSON of the root value and hands it to an instance
 * of {@link DataValueUnmarshalHandler} to obtain the {@link DataValue} instance.
 */
public class JSONDataValueUnmarshalEventHandlerJson extends 
        JSONRequestUnmarshalEventHandler implements JSONDataValueUnmarshalEventHandler {
    
    /**
     * The {@link DataValue} unmarshaller.
     */
    private final DataValueUnmarshalHandler dataValueHandler;
    
    /**
     * JSON streams provider.
     */
    private final JSONStreamsProvider jsonProvider = new JSONStreamsProvider();
    
    /**
     * Buffered JSON writer used to parse property values.
     */
    private JSONWriter jsonWriter;
    
    /**
     * The JSON buffer used to parse property values.
     */
    private StringBuilder jsonText;
    
    /**
     * Object token whose links property value is currently being ignored.
     */
    private JSONToken pruneInToken = null;
    
    /**
     * Prune links property if true.
     */
    private final boolean pruneLinks;
        
    /**
     * Create new data value unmarshal event handler defining a managed scope.
     * 
     * @param scopeProvider unmarshal scope provider
     * @param datatype non-{@code null} JDBC datatype
     * @param pruneLinks prune links property if {@code true}
     */
    public JSONDataValueUnmarshalEventHandlerJson( final JSONUnmarshalScopeProvider scopeProvider,
            final DataType datatype, final boolean pruneLinks ) {
        super(scopeProvider);
        this.dataValueHandler = new JSONDataValueUnmarshalHandler(datatype);
        this.jsonText = new StringBuilder();
        this.jsonWriter = jsonProvider.jsonWriter(jsonText);
        this.pruneLinks = pruneLinks;
    }
    
    /**
     * Create new data value unmarshal event handler.
     * 
     * @param allowFragment allow fragments if {@code true}
     * @param dataType non-{@code null} JDBC datatype
     * @param pruneLinks prune links property if {@code true}
     */
    public JSONDataValueUnmarshalEventHandlerJson( final boolean allowFragment, 
            final DataType dataType, final boolean pruneLinks ) {
        super(allowFragment);
        this.dataValueHandler = new JSONDataValueUnmarshalHandler(dataType);
        this.jsonText = new StringBuilder();
        this.jsonWriter = jsonProvider.jsonWriter(jsonText);
        this.pruneLinks = pruneLinks;
    }
    
    /** 
     * Converts the typeless JSON input stream into a JDBC bind value.
     */
    protected JSONUnmarshalEventHandler.Acceptance process( final JSONUnmarshalEventHandler.Acceptance acceptance,
            final JSONToken event ) {
        // Property names are pushed on the token stack, so a stack holding only a name means a
        // value directly inside the root object; the name is popped before the value is handled.
        switch ( event.type() ) {
        case START_OBJECT :
        case START_ARRAY : 
            final String objectName;
            if ( hasToken() && peekToken().type() == JSONToken.Type.PROPERTY_NAME ) {
                final JSONToken nameToken = popToken();
                objectName = nameToken.propertyName();
            } else {
                objectName = null;
            }
            // Process as object or array only if it is beginning of the root data value
            if ( ! hasToken() ) {
                dataValueHandler.startDataValue(objectName, false);
            }
            pushToken(event);
            break;
        case END_ARRAY :
        case END_OBJECT :
            // The guard keeps an unbalanced closing event from failing on an empty stack.
            if ( hasToken() ) {
                popToken();
            }
            break;
        case PROPERTY_NAME :
            // Handle pruning links property of data value object
            if ( this.pruneInToken == null && tokenStackSize() == 1 ) {
                final JSONToken topToken = peekToken();
                if ( topToken.type() == JSONToken.Type.START_OBJECT && pruneLinks(event.propertyName())) {
                    this.pruneInToken = topToken;
                }
            }
            // The name is pushed even when pruned, so the closing check below can see its value
            // being consumed.
            pushToken(event);
            break;
        default:
            final String propertyName;
            if ( hasToken() && peekToken().type() == JSONToken.Type.PROPERTY_NAME ) {
                final JSONToken nameToken = popToken();
                propertyName = nameToken.propertyName();
            } else {
                propertyName = null;
            }
            // Process as scalar primitive value only if it is beginning of the root data value
            if ( ! hasToken() ) {
                dataValueHandler.startDataValue(propertyName, false);
            }
            break;
        }
        // Write to data value JSON only while no links property is being pruned
        if ( this.pruneInToken == null ) {
            jsonWriter.append(event);
        }
        // Exit pruning once the pruned property value has been consumed
        if ( tokenStackSize() == 1 && peekToken() == this.pruneInToken ) {
            this.pruneInToken = null;
        }       
        // Root data value is completed once the token stack is empty
        if ( ! hasToken() ) {
            // Parse root JSON data value
            try {
                // The buffer must be flushed before it is read, or trailing text may be missing;
                // flush and close errors are ignored because the target is an in-memory buffer.
                jsonWriter.flush();
            } catch ( final IOException e ) {
                // ignored
            }
            dataValueHandler.bodyDataValue(jsonText.toString());
            dataValueHandler.endDataValue();
            try {
                jsonWriter.close();
            } catch ( final IOException e ) {
                // ignored
            }
            // Reset unmarshaller data
            this.jsonText = new StringBuilder();
            this.jsonWriter = jsonProvider.jsonWriter(jsonText);
            setResult(dataValueHandler.getDataValue());
            // PRODUCED is returned only at the end of the root value; until then the caller's
            // acceptance is passed through unchanged.
            return JSONUnmarshalEventHandler.Acceptance.PRODUCED;
        } else {
            // Continue parsing JSON data value
            return acceptance;
        }
    }

    @Override
    public void abort() {
        abortDataValue(dataValueHandler);
    }

    /**
     * The abort method is looked up by reflection, so handlers without it are skipped quietly and
     * failures inside it are only logged at FINE level.
     */
    private void abortDataValue( final DataValueUnmarshalHandler handler ) {
        try {
            final Method abort = handler.getClass().getMethod("abortDataValue");
            abort.invoke(handler);
        } catch ( NoSuchMethodException e ) {
            /* Continue */
        } catch ( IllegalAccessException | InvocationTargetException e ) {
            LOG.log(Level.FINE, "Unable to abort partial data value unmarshalling", e);
        }
    }

    /**
     * Return true if links property should be pruned from consumed JSON.
     * 
     * @param propertyName name to check if it should be pruned 
     * @return true if propertyName equals "links" and pruneLinks has not been disabled
     */
    private boolean pruneLinks(String propertyName) {       
        // The match is exact and case sensitive: "Links" is kept.
        return pruneLinks && "links".equals(propertyName);
    }
    
    private static final Logger LOG = Logger.getLogger(JSONDataValueUnmarshalEventHandlerJson.class.getName());
}
