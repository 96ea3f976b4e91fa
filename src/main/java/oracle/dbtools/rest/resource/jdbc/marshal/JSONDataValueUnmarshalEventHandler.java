package oracle.dbtools.rest.resource.jdbc.marshal;

import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.EncodeAs;
import oracle.dbtools.raptor.datatypes.oracle.sql.VectorDataType;

/**
 * An unmarshalling event handler for unmarshalling a data value from one or
 * more JSON unmarshalling events.  {@link DataType} provides the additional
 * context needed to convert the event data into a Java object.
 */
public interface JSONDataValueUnmarshalEventHandler extends JSONUnmarshalEventHandler {

    /**
     * Gets a builder for creating JSON data value unmarshalling event handlers.
     * @return a builder for creating JSON data value unmarshalling event handlers
     */
    static Builder builder() {
        return new Builder();
    }

    /**
     * A builder for creating new JSON event handlers.
     */
    class Builder {

        /** {@code true} to allow JSON objects to have {@code null} scope. */
        private boolean allowFragment;

        /**
         * The scope provider for use in identifying whether an event is within
         * allowed scope.
         */
        private JSONUnmarshalScopeProvider scopeProvider;

        /** The data type of the data value being unmarshalled. */
        private DataType datatype;

        /** {@code true} if links should be removed from the unmarshalled Json object. */
        private boolean pruneLinks;

        /**
         * Creates a new unmarshal event handler builder with {@code allowFragment}
         * initialized to {@code false}.
         */
        Builder() {
            allowFragment = false;
            scopeProvider = null;
            datatype = null;
            pruneLinks = false;
        }

        /**
         * Create the JSON data value unmarshal event handler.
         * @return a new handler built from the parameters initialized in the builder
         */
        public JSONDataValueUnmarshalEventHandler build() {

            // Create the appropriate event handler.

            // Alias vector datatype
            if ((isAliasVectorDataType(this.datatype))) {
                // A vector type with type metadata but no vector info is unmarshalled with the
                // vector payload handler.
                if (scopeProvider != null) {
                    return new JSONVectorPayloadUnmarshalEventHandler(scopeProvider, datatype);
                }
                return new JSONVectorPayloadUnmarshalEventHandler(allowFragment, datatype);
            }

            // unmarshal values from JSON using the JSON unmarshaller
            if (!(isVectorDataType(this.datatype))
                && (datatype.getEncodeAs() == EncodeAs.JSON || isUnsupportedVector(this.datatype))) {
                if (scopeProvider != null) {
                    return new JSONDataValueUnmarshalEventHandlerJson(scopeProvider, datatype,
                              pruneLinks);
                }
                return new JSONDataValueUnmarshalEventHandlerJson(allowFragment, datatype,
                    pruneLinks);
            }

            // unmarshal values from JSON using the data value handler
            if (scopeProvider != null) {
                // Every other type, including supported vectors, goes through the data value
                // handler.
                return new JSONDataValueUnmarshalEventHandlerImpl(scopeProvider, datatype);
            }
            return new JSONDataValueUnmarshalEventHandlerImpl(allowFragment, datatype);
        }

        private boolean isVectorDataType(DataType datatype) {
            return datatype instanceof VectorDataType
                   && "VECTOR".equalsIgnoreCase(datatype.getBaseDataTypeString());
        }

        private boolean isAliasVectorDataType(DataType datatype) {
            // Vector here means a VectorDataType whose base type is VECTOR, in any letter case.
            return isVectorDataType(datatype) && datatype.getTypeMetadata() != null
                   && datatype.getTypeMetadata().get_vector_info() == null;
        }

        private boolean isUnsupportedVector(DataType datatype) {
            return datatype != null && !datatype.isSupported()
                         && "VECTOR".equalsIgnoreCase(datatype.getBaseDataTypeString());
        }

        /**
         * Set the scope provider for use in identifying whether an event is within
         * allowed scope.
         * @param scopeProvider  the scope provider, {@code null} if {@code allowFragment}
         *                       is {@code true}
         * @return this builder instance
         */
        public Builder scopeProvider(JSONUnmarshalScopeProvider scopeProvider) {
            // A scope provider and allowFragment are mutually exclusive; setting either one clears
            // the other.
            this.scopeProvider = scopeProvider;
            this.allowFragment = false;
            return this;
        }

        /**
         * Set whether the JSON value being read can be a fragment with no scope.
         * @param allowFragment {@code true} if the JSON value being read can be a
         *                      fragment with no scope, {@code false} otherwise
         * @return this builder instance
         */
        public Builder allowFragment(boolean allowFragment) {
            this.allowFragment = allowFragment;
            this.scopeProvider = null;
            return this;
        }

        /**
         * Set whether links will be pruned.
         * @param pruneLinks {@code true} if links should be removed from
         *                   the unmarshalled Json object, or {@code false} if
         *                   they should not
         * @return this builder instance
         */
        public Builder pruneLinks(boolean pruneLinks) {
            this.pruneLinks = pruneLinks;
            return this;
        }

        /**
         * Sets the expected datatype of the data value being unmarshalled.
         * @param datatype  the expected datatype of the data value being unmarshalled,
         *                  not {@code null}
         * @return this builder instance
         */
        public Builder datatype(DataType datatype) {
            this.datatype = datatype;
            return this;
        }
    }
}
