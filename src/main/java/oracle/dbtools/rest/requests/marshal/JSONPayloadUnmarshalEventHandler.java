package oracle.dbtools.rest.requests.marshal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Maps;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.json.marshal.JSONParameterUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.resource.jdbc.marshal.JSONDBUnmarshalEventHandler;

/**
 * Builds the parameters of a JSON object payload: each property gives the parameter of its name.
 * A property whose parameter has a database data type is built by the database unmarshal handler
 * (a data value); other scalars give text, numbers, booleans or null, and other objects and arrays
 * give their JSON text. The result is the builder of the parameters, produced at the end of the
 * object.
 */
public final class JSONPayloadUnmarshalEventHandler implements JSONUnmarshalEventHandler, JSONUnmarshalScopeProvider {
    /**
     * Named parameters in the order they complete. The builder itself, not a built map, becomes
     * the result at the payload's closing brace.
     */
    private final ImmutableMap.Builder<String, Object> fields;
    private final List<JSONDBUnmarshalEventHandler> typed;
    private final String impliedPayloadPropertyName;
    private int depth;
    private JSONToken property;
    private JSONDBUnmarshalEventHandler delegate;
    private StringBuilder nestedText;
    private JSONWriter nested;
    private int nestedDepth;
    private ImmutableMap.Builder<String, Object> result;

    @SuppressWarnings("unchecked")
    private JSONPayloadUnmarshalEventHandler(final Builder b) {
        // Unchecked cast: the maps factory's builder is taken to hold string keys and any values.
        this.fields = (ImmutableMap.Builder<String, Object>) b.maps.builder();
        this.impliedPayloadPropertyName = b.impliedPayloadPropertyName;
        this.typed = new ArrayList<>();
        // Only database handler builders are kept. Each is built with this handler as its scope
        // provider, so it reads the current property name from getScopeToken(). Other builders are
        // dropped.
        for (final JSONParameterUnmarshalEventHandler.Builder handler : b.handlers) {
            if (handler instanceof JSONDBUnmarshalEventHandler.Builder) {
                typed.add(((JSONDBUnmarshalEventHandler.Builder) handler).scopeProvider(this).build());
            }
        }
    }

    /**
     * @return a builder of a payload handler
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return the name of the property that the whole payload is the value of, null when the
     *         payload's properties are the parameters
     */
    public String impliedPayloadPropertyName() {
        return impliedPayloadPropertyName;
    }

    @Override
    public Acceptance accept(final JSONToken event) {
        // While a database handler owns the current property, every token goes to it. The
        // property's value is added, and the property cleared, only once that handler produces.
        if (delegate != null) {
            final Acceptance acceptance = delegate.accept(event);
            if (acceptance == Acceptance.PRODUCED) {
                fields.add(property.propertyName(), delegate.getResult());
                delegate = null;
                property = null;
            }
            // Always ACCEPTED, even when the delegate produced: the payload itself is produced
            // only at its own closing brace.
            return Acceptance.ACCEPTED;
        }
        // A nested object or array is copied token by token into JSON text. nestedDepth counts its
        // open brackets: for [1,{"a":2}] it goes 1, 2, back to 1, then 0, and only at 0 is the
        // text stored.
        if (nested != null) {
            nested.append(event);
            if (event.type() == JSONToken.Type.START_OBJECT || event.type() == JSONToken.Type.START_ARRAY) {
                ++nestedDepth;
            } else if (event.type() == JSONToken.Type.END_OBJECT || event.type() == JSONToken.Type.END_ARRAY) {
                if (--nestedDepth == 0) {
                    flushNested();
                }
            }
            return Acceptance.ACCEPTED;
        }
        // Depth 0 is before the payload's opening brace; only an object may start a payload.
        if (depth == 0) {
            if (event.type() != JSONToken.Type.START_OBJECT) {
                return Acceptance.REJECTED;
            }
            depth = 1;
            return Acceptance.ACCEPTED;
        }
        switch (event.type()) {
        case PROPERTY_NAME:
            property = event;
            return Acceptance.ACCEPTED;
        // Nested closing brackets never get here (the writer or delegate takes them), so this is
        // the payload's own end. Depth returns to 0.
        case END_OBJECT:
            depth = 0;
            result = fields;
            return Acceptance.PRODUCED;
        default:
            break;
        }
        // A value with no property name before it is rejected.
        if (property == null) {
            return Acceptance.REJECTED;
        }
        // The first database handler that claims the name wins. The token is replayed through
        // accept, which now takes the delegate branch, so the delegate also sees the value's first
        // token.
        for (final JSONDBUnmarshalEventHandler handler : typed) {
            if (handler.acceptsParameter(property.propertyName())) {
                delegate = handler;
                return accept(event);
            }
        }
        switch (event.type()) {
        case START_OBJECT:
        case START_ARRAY:
            nestedText = new StringBuilder();
            nested = new JSONStreamsProvider().jsonWriter(nestedText);
            nested.append(event);
            nestedDepth = 1;
            break;
        case STRING_VALUE:
            fields.add(property.propertyName(), event.stringValue());
            property = null;
            break;
        case NUMERIC_VALUE:
            fields.add(property.propertyName(), event.numberValue());
            property = null;
            break;
        case BOOLEAN_VALUE:
            fields.add(property.propertyName(), event.booleanValue());
            property = null;
            break;
        // JSON null, and any other token type, gives a parameter whose value is null.
        default:
            fields.add(property.propertyName(), null);
            property = null;
            break;
        }
        return Acceptance.ACCEPTED;
    }

    /**
     * The writer is flushed before its text is read, so buffered output is not lost. An
     * IOException becomes an IllegalStateException because accept declares none.
     */
    private void flushNested() {
        try {
            nested.flush();
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
        fields.add(property.propertyName(), nestedText.toString());
        nested = null;
        nestedText = null;
        property = null;
    }

    @Override
    public void abort() {
        if (delegate != null) {
            delegate.abort();
            delegate = null;
        }
        // Every database handler is aborted, not just the current delegate.
        for (final JSONDBUnmarshalEventHandler handler : typed) {
            handler.abort();
        }
    }

    @Override
    public Object getResult() {
        return result;
    }

    @Override
    public JSONToken getScopeToken() {
        // The property name is exposed only at the payload's top level; before the opening brace
        // there is no scope.
        return depth == 1 ? property : null;
    }

    @Override
    public JSONToken.Type getScopeTokenType() {
        final JSONToken token = getScopeToken();
        return token == null ? null : token.type();
    }

    /**
     * Builds a {@link JSONPayloadUnmarshalEventHandler}.
     */
    public static final class Builder {
        private Maps maps;
        private String impliedPayloadPropertyName;
        private final List<JSONParameterUnmarshalEventHandler.Builder> handlers = new ArrayList<>();

        private Builder() {
        }

        public Builder maps(final Maps maps) {
            this.maps = maps;
            return this;
        }

        /**
         * @param name the name of the property that the whole payload is the value of
         * @return this builder
         */
        public Builder impliedPayloadPropertyName(final String name) {
            this.impliedPayloadPropertyName = name;
            return this;
        }

        /**
         * @param handler builds the handler of the properties of a kind of parameter
         * @return this builder
         */
        public Builder add(final JSONParameterUnmarshalEventHandler.Builder handler) {
            handlers.add(handler);
            return this;
        }

        public JSONPayloadUnmarshalEventHandler build() {
            return new JSONPayloadUnmarshalEventHandler(this);
        }
    }
}
