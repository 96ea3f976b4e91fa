package oracle.dbtools.rest.resource.jdbc.marshal;

import java.util.Map;

import oracle.dbtools.json.marshal.JSONAbstractUnmarshalScopeProvider;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.raptor.datatypes.DataType;

/**
 * A JSON unmarshalling event handler for unmarshalling database data.  This
 * forwards to other event handlers in creating the data value and does not
 * produce a result on its own.
 */
public class JSONDBUnmarshalEventHandlerImpl extends JSONAbstractUnmarshalScopeProvider
    implements JSONDBUnmarshalEventHandler {

    /**
     * An event handler for unmarshalling data values from one or more JSON
     * unmarshalling events; {@code null} if not forwarding to another event handler.
     */
    private JSONDataValueUnmarshalEventHandler handler;

    /** A builder to use for creating unmarshalling event handlers. */
    private final JSONDataValueUnmarshalEventHandler.Builder handlerBuilder;

    /** A map from named parameters to their data types. */
    private final Map<String, DataType> dataTypeMap;

    /** The result of unmarshalling. */
    private Object result;

    /**
     * Creates a new JSON unmarshalling such that every unmarshalling event is accepted.
     * @param scopeProvider       the scope provider for use in identifying whether an event
     *                            is within allowed scope, not {@code null}
     * @param dataTypeMap         an optional map from named parameters to their data types
     * @param pruneLinks          {@code true} if links should be removed from the
     *                            unmarshalled Json object, or {@code false} if
     *                            they should not
     */
    private JSONDBUnmarshalEventHandlerImpl(JSONUnmarshalScopeProvider scopeProvider,
                                            Map<String, DataType> dataTypeMap, boolean pruneLinks) {
        // Uses the given scope, and passes this object as the scope provider for the handlers it
        // forwards to.
        super(scopeProvider);
        this.handlerBuilder =
            JSONDataValueUnmarshalEventHandler.builder().scopeProvider(this).pruneLinks(pruneLinks);
        this.handler = null;
        this.dataTypeMap = dataTypeMap;
        this.result = null;
    }

    /**
     * Creates a new JSON unmarshalling.  The scope of every unmarshalling event
     * is determined by the arguments to this constructor.
     * @param allowFragment        {@code true} to allow JSON objects to have null
     *                             scope, {@code false} otherwise
     * @param dataTypeMap          an optional map from named parameters to their data types
     * @param pruneLinks          {@code true} if links should be removed from the
     *                            unmarshalled Json object, or {@code false} if
     *                            they should not
     */
    private JSONDBUnmarshalEventHandlerImpl(boolean allowFragment,
                                            Map<String, DataType> dataTypeMap, boolean pruneLinks) {
        // With no scope provider, the scope comes from the allowFragment setting held by the
        // handler builder.
        super(null);
        this.handlerBuilder =
            JSONDataValueUnmarshalEventHandler.builder().allowFragment(allowFragment)
                .pruneLinks(pruneLinks);
        this.handler = null;
        this.dataTypeMap = dataTypeMap;
        this.result = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean acceptsParameter(String name) {
        // A parameter is accepted only if it has a non-null data type in the map; a null map
        // accepts nothing.
        return dataTypeMap != null ? dataTypeMap.get(name) != null : false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONUnmarshalEventHandler.Acceptance accept(JSONToken event) {
        // Events are rejected unless a forwarding handler exists or can be started for the current
        // property.
        JSONUnmarshalEventHandler.Acceptance acceptance =
            JSONUnmarshalEventHandler.Acceptance.REJECTED;

        // If not forwarding to an event handler, check for property name.
        if (handler == null && getScopeTokenType() == JSONToken.Type.PROPERTY_NAME) {
            // A new handler is started only at a property name whose data type is mapped; unmapped
            // properties are rejected.
            DataType datatype = dataTypeMap != null ? dataTypeMap.get(getScopeToken().propertyName()) : null;
            if (datatype != null) {
                handlerBuilder.datatype(datatype);
                // The builder is reused, so each build takes the most recently set data type.
                handler = handlerBuilder.build();
            }
        }

        if (handler != null) {
            acceptance = handler.accept(event);
            if (acceptance == JSONUnmarshalEventHandler.Acceptance.PRODUCED) {
                // Once the value is produced the handler is cleared, and the next mapped property
                // starts a fresh one. The result keeps only the last produced value.
                result = handler.getResult();
                handler = null;
            }
        }
        return acceptance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void abort() {
        // Abort is forwarded to an active handler, which is then dropped; any result already
        // produced stays in place.
        if (handler != null) {
            handler.abort();
            handler = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getResult() {
        return result;
    }

    /**
     * Gets a builder for creating JSON database unmarshalling event handlers.
     * @return a builder for creating JSON database unmarshalling event handlers
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A builder for creating new JSON database unmarshalling event handlers.
     */
    public static class Builder
        implements JSONDBUnmarshalEventHandler.Builder {

        /** {@code true} to allow JSON objects to have {@code null} scope. */
        private boolean allowFragment;

        /**
         * The scope provider for use in identifying whether an event is within
         * allowed scope.
         */
        private JSONUnmarshalScopeProvider scopeProvider;

        /** A map from named parameters to their data types. */
        private Map<String, DataType> dataTypeMap;

        /** {@code true} if links should be removed from the unmarshalled Json object. */
        private boolean pruneLinks;

        /**
         * Creates a new unmarshal event handler builder with {@code allowFragment}
         * initialized to {@code false}.
         */
        Builder() {
            allowFragment = false;
            scopeProvider = null;
            dataTypeMap = null;
            pruneLinks = false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public JSONDBUnmarshalEventHandler build() {
            // A scope provider takes precedence; otherwise the allowFragment flag is used.
            if (scopeProvider != null) {
                return new JSONDBUnmarshalEventHandlerImpl(scopeProvider, dataTypeMap, pruneLinks);
            }
            return new JSONDBUnmarshalEventHandlerImpl(allowFragment, dataTypeMap, pruneLinks);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Builder scopeProvider(JSONUnmarshalScopeProvider scopeProvider) {
            // Setting a scope provider and setting allowFragment are mutually exclusive, and each
            // one clears the other.
            this.scopeProvider = scopeProvider;
            this.allowFragment = false;
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Builder allowFragment(boolean allowFragment) {
            this.allowFragment = allowFragment;
            this.scopeProvider = null;
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Builder pruneLinks(boolean pruneLinks) {
            this.pruneLinks = pruneLinks;
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Builder dataTypeMap(Map<String, DataType> dataTypeMap) {
            this.dataTypeMap = dataTypeMap;
            return this;
        }
    }
}
