package oracle.dbtools.rest.resource.jdbc.marshal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.json.marshal.JSONDataValueUnmarshalHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.marshal.DataValueUnmarshalHandler;
import oracle.dbtools.raptor.datatypes.oracle.sql.VectorDataType;
import oracle.dbtools.rest.requests.marshal.JSONRequestUnmarshalEventHandler;

/**
 * A JSON unmarshalling event handler for unmarshalling a data value using the
 * logic in {@link DataValueUnmarshalHandler}.
 */
public class JSONDataValueUnmarshalEventHandlerImpl extends JSONRequestUnmarshalEventHandler
                                                            implements JSONDataValueUnmarshalEventHandler {

    private static final String VECTOR_BASE_TYPE = "VECTOR";

    /** The event handler doing the actual work of unmarshalling a data value from JSON. */
    private final DataValueUnmarshalHandler hd;

    /**
     * Creates a new event handler such that all accepted events are within the
     * context determined by the scope provider.
     * @param scopeProvider  the scope provider that provides the context, not {@code null}
     * @param datatype       the data type of the data value being unmarshalled,
     *                       not {@code null}
     */
    public JSONDataValueUnmarshalEventHandlerImpl(JSONUnmarshalScopeProvider scopeProvider,
                                                  DataType datatype) {
        super(scopeProvider);
        hd = new JSONDataValueUnmarshalHandler(datatype);
    }

    /**
     * Creates a new event handler such that the unmarshalling context is
     * determined by the constructor arguments.
     * @param allowFragment    {@code true} if the event handler may be used for
     *                         parsing a fragment in isolation, or {@code
     *                         false} if events are followed by other events
     *                         making up an object context
     * @param datatype         the data type of the data value being unmarshalled,
     *                         not {@code null}
     */
    public JSONDataValueUnmarshalEventHandlerImpl(boolean allowFragment, DataType datatype) {
        super(allowFragment);
        hd = new JSONDataValueUnmarshalHandler(datatype);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JSONUnmarshalEventHandler.Acceptance process(JSONUnmarshalEventHandler.Acceptance acceptance,
                                                           JSONToken event) {
        // For nulls, only a start and an end are emitted, with no body.
        boolean isNull = event.type() == JSONToken.Type.NULL_VALUE;
        switch (event.type()) {
        case START_OBJECT:
            hd.startDataValue(extractPropertyName(), false);
            pushToken(event);
            break;
        case START_ARRAY:
            // An array that opens directly inside another array of a vector is a nested row. Its
            // boundary is recorded on the vector type and does not start a new data value.
            if (startsNestedVectorArray()) {
                // Vectors are JSON arrays. Scalar elements and row boundaries are encoded via
                // startDataValue/bodyDataValue/endDataValue. Nested array-of-arrays boundaries
                // cannot be expressed by the datatype handler, so they are tracked separately and
                // skipped here to keep both cases valid.
                vectorDataType().startNestedArray();
                pushToken(event);
                break;
            }
            hd.startDataValue(extractPropertyName(), false);
            pushToken(event);
            break;
        case END_ARRAY:
            // A closing token with nothing on the stack is ignored.
            if (hasToken()) {
                JSONToken startToken = popToken();
                // The start token is popped first, so a remaining START_ARRAY beneath it means a
                // nested vector array is being closed.
                if (closedNestedVectorArray(startToken)) {
                    vectorDataType().endNestedArray();
                    break;
                }
                hd.endDataValue();
            }
            break;
        case END_OBJECT:
            if (hasToken()) {
                popToken();
                hd.endDataValue();
            }
            break;
        case PROPERTY_NAME:
            pushToken(event);
            break;
        case NUMERIC_VALUE:
        case BOOLEAN_VALUE:
        case STRING_VALUE:
        case NULL_VALUE:
            // Inside a vector array, each non-null scalar becomes body text of the open value
            // instead of a separate value. A null scalar starts its own value.
            if (!isNull && isInsideVectorArray()) {
                // Non-null vector elements are appended to the body of the current data value.
                hd.bodyDataValue(bodyText(event));
                break;
            }
            hd.startDataValue(extractPropertyName(), isNull);
            if (!isNull) {
                hd.bodyDataValue(bodyText(event));
            }
            hd.endDataValue();
            break;
        default: // Other types to make javac happy.
            break;
        }
        // An empty token stack means the top-level value is complete, so the result is published.
        // A bare scalar therefore completes at once.
        if (!hasToken()) {
            setResult(hd.getDataValue());
            acceptance = JSONUnmarshalEventHandler.Acceptance.PRODUCED;
        }
        return acceptance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void abort() {
        abortDataValue(hd);
    }

    private void abortDataValue(DataValueUnmarshalHandler handler) {
        try {
            // Abort is looked up by reflection, so handlers without an abortDataValue method are
            // skipped silently.
            Method abort = handler.getClass().getMethod("abortDataValue");
            abort.invoke(handler);
        } catch (NoSuchMethodException e) {
            // Optional cleanup is supported only by specialized handlers.
        } catch (IllegalAccessException | java.lang.reflect.InvocationTargetException e) {
            LOG.log(Level.FINE, "Unable to abort partial data value unmarshalling", e);
        }
    }

    private static final Logger LOG =
        Logger.getLogger(JSONDataValueUnmarshalEventHandlerImpl.class.getName());

    private String bodyText(JSONToken token) {
        switch (token.type()) {
        case NUMERIC_VALUE:
            // Numbers and booleans are passed to the data value handler as their string form.
            return token.numberValue().toString();
        case BOOLEAN_VALUE:
            return Boolean.toString(token.booleanValue());
        default:
            return token.stringValue();
        }
    }

    private String extractPropertyName() {
        if (hasToken() && peekToken().type() == JSONToken.Type.PROPERTY_NAME) {
            // The property name token is consumed here, so each name is used for exactly one
            // value.
            return popToken().propertyName();
        }
        return null;
    }

    private boolean startsNestedVectorArray() {
        return isVectorDataType() && hasToken()
                 && peekToken().type() == JSONToken.Type.START_ARRAY;
    }

    /**
     * This is the same test as startsNestedVectorArray: the top of the stack is an open array of a
     * vector type.
     */
    private boolean isInsideVectorArray() {
        return isVectorDataType() && hasToken()
                 && peekToken().type() == JSONToken.Type.START_ARRAY;
    }

    private boolean closedNestedVectorArray(JSONToken startToken) {
        return isVectorDataType() && startToken.type() == JSONToken.Type.START_ARRAY
                 && hasToken() && peekToken().type() == JSONToken.Type.START_ARRAY;
    }

    private boolean isVectorDataType() {
        return vectorDataType() != null;
    }

    private VectorDataType vectorDataType() {
        DataType datatype = hd.getDataType();
        if (datatype instanceof VectorDataType
                    && VECTOR_BASE_TYPE.equalsIgnoreCase(datatype.getBaseDataTypeString())) {
            return (VectorDataType)datatype;
        }
        return null;
    }
}
