/*
 * Captures the JSON of one root value from the incoming token events as text and wraps that text
 * in a proxy DataValue, so the payload is never converted into a typed value. The process method
 * uses the inherited token stack to track nesting while appending every event to a writer backed
 * by a StringBuilder. A value is complete when the stack becomes empty. At that point the writer
 * is flushed and closed, the text is wrapped by vectorPayload and set as the result, and a fresh
 * buffer and writer are created for the next root value.
 */
package oracle.dbtools.rest.resource.jdbc.marshal;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.List;

import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.rest.requests.marshal.JSONRequestUnmarshalEventHandler;

/**
 * VECTOR JSON payload unmarshal support.
 * <p>
 * Payload JSON is captured as JSON text and represented by a minimal proxy
 * {@link DataValue}.
 */
class JSONVectorPayloadUnmarshalEventHandler extends JSONRequestUnmarshalEventHandler 
        implements JSONDataValueUnmarshalEventHandler {
    
    /**
     * Returned as-is by the proxy's getDataType, so the payload reports the datatype given to the
     * constructor.
     */
    private final DataType datatype;
    /**
     * Replaced together with jsonText after each produced value; the writer always appends into
     * the current jsonText.
     */
    private JSONWriter jsonWriter;
    private StringBuilder jsonText;

    JSONVectorPayloadUnmarshalEventHandler( final JSONUnmarshalScopeProvider scopeProvider,
            final DataType datatype ) {
        super(scopeProvider);
        this.datatype = datatype;
        this.jsonText = new StringBuilder();
        this.jsonWriter = JSON_STREAMS.jsonWriter(jsonText);
    }
    
    JSONVectorPayloadUnmarshalEventHandler( final boolean allowFragment, 
            final DataType datatype ) {
        super(allowFragment);
        this.datatype = datatype;
        this.jsonText = new StringBuilder();
        this.jsonWriter = JSON_STREAMS.jsonWriter(jsonText);
    }

    protected JSONUnmarshalEventHandler.Acceptance process( final JSONUnmarshalEventHandler.Acceptance acceptance,
            final JSONToken event ) {
        // Trace for {"a":1}: START_OBJECT gives [obj]; PROPERTY_NAME gives [obj, a]; the scalar 1
        // pops the name, leaving [obj]; END_OBJECT pops, the stack is empty, and the value is
        // produced.
        switch ( event.type() ) {
        case START_OBJECT :
        case START_ARRAY :
            pushToken(event);
            break;
        case END_ARRAY :
        case END_OBJECT :
            if ( hasToken() ) {
                popToken();
            }
            break;
        case PROPERTY_NAME :
            pushToken(event);
            break;
        default:
            // A property name stays on the stack only until its scalar value arrives. A scalar
            // with no pending name, such as an array element or a root scalar, leaves the stack
            // unchanged.
            if ( hasToken() && peekToken().type() == JSONToken.Type.PROPERTY_NAME ) {
                popToken();
            }
            break;
        }
        // Every event is appended, including the closing one, before the completion check, so the
        // captured text is a complete JSON value.
        jsonWriter.append(event);
        if ( ! hasToken() ) {
            // Must run before jsonText is read, because the writer may still hold buffered text.
            flushAndCloseWriter();
            setResult(vectorPayload(jsonText.toString()));
            this.jsonText = new StringBuilder();
            this.jsonWriter = JSON_STREAMS.jsonWriter(jsonText);
            return JSONUnmarshalEventHandler.Acceptance.PRODUCED;
        } else {
            return acceptance;
        }
    }

    /**
     * IOExceptions from flush and close are swallowed, so the produced payload is whatever text
     * reached the buffer.
     */
    private void flushAndCloseWriter() {
        try {
            jsonWriter.flush();
        } catch ( final IOException e ) {
            // ignored
        }
        try {
            jsonWriter.close();
        } catch ( final IOException e ) {
            // ignored
        }
    }

    /**
     * The proxy answers only the listed method names, and equals compares identity; any other
     * DataValue method returns null, so only callers limited to these methods can use it.
     */
    private DataValue vectorPayload( final String payload ) {
        return (DataValue) Proxy.newProxyInstance(
                DataValue.class.getClassLoader(), 
                new Class[] { DataValue.class }, 
                (proxy, method, args) -> {
                    switch ( method.getName() ) {
                    case "getDataType" :
                        return this.datatype;
                    case "getTypedValue" :
                    case "getTypedValueOrDefault" :
                        return payload;
                    case "isSupported" :
                        return Boolean.FALSE;
                    case "isNull" :
                        return Boolean.FALSE;
                    case "getComponents" :
                        return List.of();
                    case "toString" :
                        return "VECTOR payload";
                    case "hashCode" :
                        // For a null payload this yields 31.
                        return 31 + (payload == null ? 0 : payload.hashCode());
                    case "equals" :
                        // Equality is by proxy identity only, so two payloads with the same text
                        // are not equal.
                        return proxy == args[0];
                    default :
                        return null;
                    }
                });
    }

    /**
     * One provider is shared by every instance and is used only to create writers over fresh
     * buffers.
     */
    private static final JSONStreamsProvider JSON_STREAMS = new JSONStreamsProvider();
}
