/*
 * Adds the request ECID to failure replies and leaves any other body unchanged. A JSON-RPC error
 * gets the value in error.data, and a tool result flagged isError gets it in result._meta. Both
 * paths copy the nested object, add the field and replace the member in a copy of the body, so
 * sibling fields survive.
 */
package oracle.dbtools.ords.mcp.protocol;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import oracle.dbtools.common.ecid.ECID;

final class McpFailureResponseDecorator {
    private static final String REQUEST_ECID_FIELD = "ords.request.ecid";
    private static final String META_FIELD = "_meta";

    private McpFailureResponseDecorator() {
    }

    static JsonObject decorate(JsonObject responseBody, ECID requestEcid) {
        if (responseBody == null) {
            return null;
        }
        // An error member takes precedence, so a body with both error and a failed result is
        // decorated only under error.
        if (responseBody.containsKey("error")) {
            return decorateJsonRpcErrorWithRequestEcid(responseBody, requestEcid);
        }
        if (isToolError(responseBody)) {
            return decorateToolErrorWithRequestEcid(responseBody, requestEcid);
        }
        return responseBody;
    }

    private static JsonObject decorateJsonRpcErrorWithRequestEcid(JsonObject responseBody, ECID requestEcid) {
        JsonObject error = responseBody.getJsonObject("error");
        JsonObjectBuilder errorBuilder = copyObject(error);
        // Existing object data is kept and extended. Data of any other type, such as a string, is
        // replaced by a new object that holds only the ECID.
        JsonObjectBuilder dataBuilder = error.containsKey("data")
                && error.get("data").getValueType() == JsonValue.ValueType.OBJECT
                ? copyObject(error.getJsonObject("data"))
                : Json.createObjectBuilder();
        dataBuilder.add(REQUEST_ECID_FIELD, requestEcid.toString());
        errorBuilder.add("data", dataBuilder.build());

        // Adding error to the copy replaces the original member, because JsonObjectBuilder.add
        // overwrites an existing name.
        return copyObject(responseBody)
                .add("error", errorBuilder.build())
                .build();
    }

    private static JsonObject decorateToolErrorWithRequestEcid(JsonObject responseBody, ECID requestEcid) {
        JsonObject result = responseBody.getJsonObject("result");
        JsonObjectBuilder metaBuilder = result.containsKey(META_FIELD)
                && result.get(META_FIELD).getValueType() == JsonValue.ValueType.OBJECT
                ? copyObject(result.getJsonObject(META_FIELD))
                : Json.createObjectBuilder();
        metaBuilder.add(REQUEST_ECID_FIELD, requestEcid.toString());

        return copyObject(responseBody)
                .add("result", copyObject(result)
                        .add(META_FIELD, metaBuilder.build())
                        .build())
                .build();
    }

    private static boolean isToolError(JsonObject responseBody) {
        JsonObject result = responseBody.getJsonObject("result");
        // isError falls back to false when it is missing or not a boolean, so only an explicit
        // true marks a tool failure.
        return result != null && result.getBoolean("isError", false);
    }

    private static JsonObjectBuilder copyObject(JsonObject source) {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        // Shallow copy: only the top-level members are rebuilt, and nested values are reused as
        // they are.
        source.forEach(builder::add);
        return builder;
    }
}
