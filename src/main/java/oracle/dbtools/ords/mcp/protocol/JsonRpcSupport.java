/*
 * Builds and inspects JSON-RPC 2.0 envelopes for the MCP protocol layer. Inspection helpers read
 * an incoming object, treat a null message as absent and never throw on it. Two id extractors
 * differ in how strict they are, so a reply can still echo an id that fails validation. Outgoing
 * success and error objects are filled in through JsonTextBlocks templates, and the class holds no
 * state.
 */
package oracle.dbtools.ords.mcp.protocol;

import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import oracle.dbtools.ords.mcp.JsonTextBlocks;
import oracle.dbtools.ords.mcp.McpMessages;

final class JsonRpcSupport {
    /**
     * Standard JSON-RPC 2.0 error codes, passed to error by the wrapper methods below.
     */
    static final int PARSE_ERROR = -32700;
    static final int INVALID_REQUEST = -32600;
    static final int METHOD_NOT_FOUND = -32601;
    static final int INVALID_PARAMS = -32602;

    private JsonRpcSupport() {
    }

    static JsonObject batchRejected() {
        // The error carries a null id because no single request id applies to a batch.
        return error(null, INVALID_REQUEST,
                McpMessages.from("BATCH_REQUESTS_UNSUPPORTED").toString());
    }

    static JsonObject error(JsonValue id, int code, String message) {
        return JsonTextBlocks.objectTemplate("""
                {
                  "jsonrpc": %s,
                  "error": {
                    "code": %s,
                    "message": %s
                  },
                  "id": %s
                }
                """,
                JsonTextBlocks.literal("2.0"),
                JsonTextBlocks.literal(code),
                JsonTextBlocks.literal(message),
                JsonTextBlocks.literal(id));
    }

    /**
     * Returns the id only when it is a string or an integral number, so an id of 7 comes back as
     * 7. A JSON null, a fractional number, an object or a missing id all yield null.
     */
    static JsonValue id(JsonObject message) {
        JsonValue id = message == null ? null : message.get("id");
        return isValidRequestId(id) ? id : null;
    }

    /**
     * Looser than id: any string or number passes, so an error reply can still echo a malformed id
     * such as 7.5, which id would drop.
     */
    static JsonValue readableErrorId(JsonObject message) {
        JsonValue id = message == null ? null : message.get("id");
        return isReadableRequestId(id) ? id : null;
    }

    static JsonObject invalidParams(JsonValue id, String message) {
        return error(id, INVALID_PARAMS, message);
    }

    static JsonObject invalidRequest(JsonValue id, String message) {
        return error(id, INVALID_REQUEST, message);
    }

    static boolean isJsonRpc(JsonObject message) {
        // getString with a default yields null when jsonrpc is missing or not a string, so a
        // numeric 2.0 fails this check.
        return message != null && "2.0".equals(message.getString("jsonrpc", null));
    }

    static boolean isNotificationShape(JsonObject message) {
        // Only an absent id counts here; an explicit "id": null is not a notification, and
        // hasInvalidRequestId flags it.
        return message != null && message.containsKey("method") && !message.containsKey("id");
    }

    static boolean hasInvalidRequestId(JsonObject message) {
        return message != null
                && message.containsKey("id")
                && !isValidRequestId(message.get("id"));
    }

    static boolean isResponse(JsonObject message) {
        // A message with method is never a response, even if it also carries result or error.
        return message != null
                && !message.containsKey("method")
                && (message.containsKey("result") || message.containsKey("error"));
    }

    static String method(JsonObject message) {
        return message == null ? null : message.getString("method", null);
    }

    static JsonObject parseError() {
        return error(null, PARSE_ERROR, McpMessages.from("PARSE_ERROR").toString());
    }

    static JsonObject result(JsonValue id, JsonObject body) {
        // With no id, the reply leaves out the id member entirely instead of writing null.
        if (id == null) {
            return JsonTextBlocks.objectTemplate("""
                    {
                      "jsonrpc": %s,
                      "result": %s
                    }
                    """,
                    JsonTextBlocks.literal("2.0"),
                    JsonTextBlocks.literal(body));
        }
        return JsonTextBlocks.objectTemplate("""
                {
                  "jsonrpc": %s,
                  "result": %s,
                  "id": %s
                }
                """,
                JsonTextBlocks.literal("2.0"),
                JsonTextBlocks.literal(body),
                JsonTextBlocks.literal(id));
    }

    private static boolean isValidRequestId(JsonValue id) {
        if (id == null || JsonValue.NULL.equals(id)) {
            return false;
        }
        if (id.getValueType() == JsonValue.ValueType.STRING) {
            return true;
        }
        // isIntegral tests for a zero BigDecimal scale, so 3 passes but 3.0 does not.
        return id.getValueType() == JsonValue.ValueType.NUMBER
                && ((JsonNumber) id).isIntegral();
    }

    private static boolean isReadableRequestId(JsonValue id) {
        if (id == null || JsonValue.NULL.equals(id)) {
            return false;
        }
        return id.getValueType() == JsonValue.ValueType.STRING
                || id.getValueType() == JsonValue.ValueType.NUMBER;
    }
}
