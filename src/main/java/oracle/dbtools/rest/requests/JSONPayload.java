/*
 * Streams a JSON request body into an immutable map through an unmarshal handler that is built
 * afresh on each read. When the handler's metadata names an implied property, or when the caller
 * gives a name and the body starts with an array, synthetic start-object and property-name tokens
 * go in before the body and an end-object token after it, so the body becomes that property's
 * value. Tokens are fed until the handler produces a result, rejects, finishes, or the input runs
 * out. Conversion and state errors become 400 responses with reason "json", and the handler is
 * aborted on every exit.
 */
package oracle.dbtools.rest.requests;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Maps;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.json.JSONParser;
import oracle.dbtools.json.JSONTokenImpl;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.raptor.datatypes.DataTypeIllegalArgumentException;
import oracle.dbtools.rest.requests.marshal.JSONPayloadUnmarshalEventHandler;

/**
 * Parses HTTP JSON payloads into Java types.
 */
class JSONPayload {

    private final JSONStreams                                  json;
    private final Maps                                         maps;
    /**
     * Shared across calls; each read sets maps on it and builds a new handler, so one handler
     * never serves two bodies.
     */
    private final JSONPayloadUnmarshalEventHandler.Builder unmarshalHanderBuilder;

    JSONPayload(
        final JSONStreams json, 
        final Maps maps, 
        final JSONPayloadUnmarshalEventHandler.Builder unmarshalHanderBuilder) {
        this.json                = json;
        this.maps                = maps;
        this.unmarshalHanderBuilder = unmarshalHanderBuilder;
    }

    JSONPayload(
        final JSONStreams json, 
        final Maps maps)
    {
        this(json, maps, JSONPayloadUnmarshalEventHandler.builder());
    }

    public Map<String, Object> read(
        final InputStream body) 
        throws IOException
    {
        // With no caller name, a top-level array is wrapped only when the handler metadata
        // supplies a property name.
        return read(body, null);
    }

    public Map<String, Object> read(
        final InputStream body, 
        final String impliedPayloadPropertyNameIfArray)
        throws IOException 
    {
        ImmutableMap.Builder<String, Object> fields = maps.builder();

        JSONPayloadUnmarshalEventHandler unmarshalHander = null;
        try (JSONReader jsonReader = json.jsonReader(body)) {

            unmarshalHander = unmarshalHanderBuilder.maps(maps).build();

            if (!jsonReader.hasNext()) {
                // An empty body yields an empty map, and the finally block still aborts the
                // handler.
                return fields.build();
            }

            final JSONToken firstToken = jsonReader.next();

            final String impliedFromMetadata = unmarshalHander.impliedPayloadPropertyName();

            // The metadata name takes precedence over the caller's name, and the caller's name
            // applies only to bodies that start with an array. Example: body [1,2] with name
            // "items" and no metadata reaches the handler as {"items":[1,2]}, while {"a":1} passes
            // through unchanged.
            boolean wrapTopLevelArray = impliedFromMetadata == null && 
                                        impliedPayloadPropertyNameIfArray != null &&
                                        JSONToken.Type.START_ARRAY == firstToken.type();

            // Metadata wrapping applies whatever the first token is, object or array.
            final boolean wrapImpliedFromMetadata = impliedFromMetadata != null;

            if (wrapTopLevelArray) {
                unmarshalHander.accept(JSONTokenImpl.startObject());
                unmarshalHander.accept(JSONTokenImpl.propertyName(impliedPayloadPropertyNameIfArray));
            }
            else if (wrapImpliedFromMetadata) {
                unmarshalHander.accept(JSONTokenImpl.startObject());
                unmarshalHander.accept(JSONTokenImpl.propertyName(impliedFromMetadata));
            }

            JSONUnmarshalEventHandler.Acceptance acceptance = unmarshalHander.accept(firstToken);
            
            bodyConsumed: 
            for (;;) {

                switch (acceptance) {
                case PRODUCED:

                    // If wrapping is active, this result is replaced below once the synthetic
                    // object has been closed.
                    fields = (ImmutableMap.Builder<String, Object>) unmarshalHander.getResult();
                    break bodyConsumed;

                case REJECTED:
                case FINISHED:

                    // Leaves fields as it was: still the empty builder from maps unless wrapping
                    // replaces it below.
                    break bodyConsumed;

                default:
                    // Any other acceptance asks for more input; running out of tokens also stops
                    // the loop without a result.
                    if (!jsonReader.hasNext()) {
                        break bodyConsumed;
                    }
                    acceptance = unmarshalHander.accept(jsonReader.next());
                    continue;
                }
            }

            if (wrapTopLevelArray || wrapImpliedFromMetadata) {
                unmarshalHander.accept(JSONTokenImpl.endObject());
                // The wrapped result is read only after the closing token, because the synthetic
                // object is not complete before then.
                fields = (ImmutableMap.Builder<String, Object>)unmarshalHander.getResult();
            }

            if (fields == null) {
                // A null result means the handler never completed a value, and this is reported as
                // unexpected end of input expecting "}".
                throw JSONParser.eof("}");
            }
        } catch ( DataTypeIllegalArgumentException e ) {
            throw new BadRequestException(e, Reason.reason("json", new TranslatableMessage(e.getMessage())));
        } catch ( IllegalStateException e ) {
            throw new BadRequestException(e, Reason.reason("json", new TranslatableMessage(e.getMessage())));
        } finally {
            if (unmarshalHander != null) {
                // Runs on every exit path, including success and the empty-body return.
                unmarshalHander.abort();
            }
        }

        return fields.build();
    }
}
