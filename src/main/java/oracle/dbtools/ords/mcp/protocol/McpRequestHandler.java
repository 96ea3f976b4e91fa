/*
 * Serves MCP JSON-RPC over HTTP POST. service checks, in order, the authenticated principal, the
 * HTTP method, the Accept header, the origin and the Content-Type. It then parses one JSON object,
 * validates the JSON-RPC envelope and the MCP-Protocol-Version header, and passes real requests to
 * handle, which dispatches initialize, tools/list and tools/call. Tool calls go first to the
 * registry and fall back to custom SQL tools from the optional catalog, whose descriptors and
 * input schemas are built here per request. A per-request AuditState gathers authorization,
 * method, client, tool and database facts and is logged once, with the final HTTP status, in a
 * finally block.
 */
package oracle.dbtools.ords.mcp.protocol;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonStructure;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.logging.RequestLogContext;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.http.ecid.ECIDs;
import oracle.dbtools.ords.mcp.JsonTextBlocks;
import oracle.dbtools.ords.mcp.McpMessages;
import oracle.dbtools.ords.mcp.McpSettings;
import oracle.dbtools.ords.mcp.audit.AuditState;
import oracle.dbtools.ords.mcp.audit.McpRequestAuditAttributes;
import oracle.dbtools.ords.mcp.audit.McpRequestCorrelation;
import oracle.dbtools.ords.mcp.sql.CustomSqlTool;
import oracle.dbtools.ords.mcp.sql.CustomSqlToolCatalog;
import oracle.dbtools.ords.mcp.sql.CustomSqlToolDefinition;
import oracle.dbtools.ords.mcp.sql.McpSqlDefinition;
import oracle.dbtools.ords.mcp.sql.McpSqlVariable;
import oracle.dbtools.ords.mcp.sql.McpSqlVariableTypes;
import oracle.dbtools.ords.mcp.tools.McpTool;
import oracle.dbtools.ords.mcp.tools.McpToolAuthorizationException;
import oracle.dbtools.ords.mcp.tools.McpToolDefinition;
import oracle.dbtools.ords.mcp.tools.McpToolRegistry;
import oracle.dbtools.ords.mcp.tools.McpToolRequestContext;
import oracle.dbtools.ords.mcp.tools.McpToolResult;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Handles MCP JSON-RPC requests at the HTTP boundary.
 *
 * <p>This class is responsible for HTTP and JSON-RPC envelope mapping: origin
 * validation, method and content-type checks, error responses, and MCP protocol
 * method dispatch. {@code tools/call} delegates execution to {@link McpToolRegistry}
 * tools or to the custom SQL tool.</p>
 */
public class McpRequestHandler {
    private final Log log;
    private final McpToolRegistry toolRegistry;
    /**
     * Required: bound against each request to correlate the audit log line and every JSON body
     * this class writes.
     */
    private final ECIDs ecids;
    /**
     * Optional; when null, tools/list shows registry tools only and unknown tool names in
     * tools/call are reported as UNKNOWN_TOOL.
     */
    private final CustomSqlToolCatalog customSqlCatalog;
    /**
     * Optional; when null, a visible custom SQL tool still has its arguments validated but answers
     * with a TOOL_EXECUTION_FAILED error result.
     */
    private final CustomSqlTool customSqlTool;

    /**
     * Creates a request handler.
     *
     * @param toolRegistry registry used for protocol-level tool dispatch
     */
    public McpRequestHandler(Log log, McpToolRegistry toolRegistry, ECIDs ecids) {
        // Registry-only handler: with no catalog and no executor, any tools/call name missing from
        // the registry gets an UNKNOWN_TOOL error result.
        this(log, toolRegistry, ecids, null, null);
    }

    /**
     * Full constructor; the catalog and the executor may be null, but ecids may not.
     */
    public McpRequestHandler(
            Log log,
            McpToolRegistry toolRegistry,
            ECIDs ecids,
            CustomSqlToolCatalog customSqlCatalog,
            CustomSqlTool customSqlTool) {
        this.log = log;
        this.toolRegistry = toolRegistry;
        this.ecids = Objects.requireNonNull(ecids, "ecids");
        this.customSqlCatalog = customSqlCatalog;
        this.customSqlTool = customSqlTool;
    }

    /**
     * Processes an MCP HTTP request.
     */
    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // One AuditState per request; whichever branch returns or throws, the finally block
        // records the final HTTP status and writes the audit line.
        AuditState audit = AuditState.create();
        seedAudit(request, audit);
        try {
            // Authentication is checked first, so an unauthenticated caller gets 401 before any
            // method, header or body check.
            if (request.getUserPrincipal() == null) {
                audit.recordAuthorization(AuditState.Authorization.DENIED);
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            audit.recordAuthorization(AuditState.Authorization.ALLOWED);

            // Any method other than POST, GET included, gets 405 with an Allow: POST header.
            if ("GET".equalsIgnoreCase(request.getMethod())) {
                methodNotAllowed(response);
                return;
            }
            if (!"POST".equalsIgnoreCase(request.getMethod())) {
                methodNotAllowed(response);
                return;
            }
            // Accept must name both application/json and text/event-stream; otherwise the reply is
            // 406 with no body.
            if (!acceptsMcp(request.getHeader("Accept"))) {
                response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
                return;
            }
            // An origin failure is audited as a denial and answered with 403; it is checked only
            // after the Accept header has passed.
            if (!McpOriginValidator.hasValidOrigin(request)) {
                audit.recordAuthorization(AuditState.Authorization.DENIED);
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            if (!isValidContentType(request.getHeader("Content-Type"))) {
                response.setStatus(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
                return;
            }

            JsonStructure payload;
            // From here on, protocol failures are JSON-RPC error bodies sent with HTTP 200, unlike
            // the bare HTTP rejections above. A body that cannot be parsed gets a parse error.
            try (JsonReader reader = Json.createReader(request.getReader())) {
                try {
                    payload = reader.read();
                } catch (RuntimeException e) {
                    log.info(McpMessages.format("MCP_REQUEST_PARSE_INFO", throwableMessage(e)));
                    writeJson(response, HttpServletResponse.SC_OK, decorateFailure(JsonRpcSupport.parseError(), request));
                    return;
                }
            }

            // A top-level array is a JSON-RPC batch, and the whole batch gets a single rejection
            // instead of being processed.
            if (payload.getValueType() == JsonValue.ValueType.ARRAY) {
                writeJson(response, HttpServletResponse.SC_OK, decorateFailure(JsonRpcSupport.batchRejected(), request));
                return;
            }
            if (payload.getValueType() != JsonValue.ValueType.OBJECT) {
                writeJson(response, HttpServletResponse.SC_OK, decorateFailure(JsonRpcSupport.invalidRequest(null, McpMessages.from("INVALID_REQUEST").toString()), request));
                return;
            }

            JsonObject message = payload.asJsonObject();
            // The envelope is not JSON-RPC, so the error echoes the message's own id.
            if (!JsonRpcSupport.isJsonRpc(message)) {
                writeJson(response, HttpServletResponse.SC_OK, decorateFailure(JsonRpcSupport.invalidRequest(JsonRpcSupport.id(message), McpMessages.from("INVALID_REQUEST").toString()), request));
                return;
            }
            // The id has an invalid type, so readableErrorId supplies the id to echo instead.
            if (JsonRpcSupport.hasInvalidRequestId(message)) {
                writeJson(response, HttpServletResponse.SC_OK, decorateFailure(JsonRpcSupport.invalidRequest(JsonRpcSupport.readableErrorId(message), McpMessages.from("INVALID_REQUEST").toString()), request));
                return;
            }
            JsonValue id = JsonRpcSupport.id(message);
            // A JSON-RPC response sent by the client is acknowledged with 202 and no body,
            // provided the version header is absent or supported.
            if (JsonRpcSupport.isResponse(message)) {
                if (!hasRecognizedProtocolVersionHeader(request)) {
                    handleMissingProtocolVersion(response, request, id);
                    return;
                }
                response.setStatus(HttpServletResponse.SC_ACCEPTED);
                return;
            }
            String method = JsonRpcSupport.method(message);
            if (method == null) {
                writeJson(response, HttpServletResponse.SC_OK, decorateFailure(JsonRpcSupport.invalidRequest(id, McpMessages.from("INVALID_REQUEST").toString()), request));
                return;
            }
            // The method is recorded before the version check, so a request rejected for its
            // header is still audited with its phase.
            audit.recordRequestPhase(method);
            // initialize is exempt because it negotiates the version in its params. Any other
            // method must send either no MCP-Protocol-Version header or a supported one. For
            // example, tools/list with an unsupported header value gets 400.
            if (!"initialize".equals(method) && !hasRecognizedProtocolVersionHeader(request)) {
                handleMissingProtocolVersion(response, request, id);
                return;
            }
            // For notifications, notifications/initialized gets 202. initialize, tools/list or
            // tools/call without an id gets 400 with an invalid-request body whose id is null. Any
            // other notification gets a bare 400.
            if (JsonRpcSupport.isNotificationShape(message)) {
                if (acceptsNotification(method)) {
                    response.setStatus(HttpServletResponse.SC_ACCEPTED);
                    return;
                }
                if (requiresRequestId(method)) {
                    writeJson(response, HttpServletResponse.SC_BAD_REQUEST, decorateFailure(JsonRpcSupport.invalidRequest(null, McpMessages.from("INVALID_REQUEST").toString()), request));
                    return;
                }
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            try {
                JsonObject reply = handle(message, request, audit);
                // handle returns null only for notifications/initialized sent with an id, and that
                // case is also answered with 202.
                if (reply == null) {
                    response.setStatus(HttpServletResponse.SC_ACCEPTED);
                    return;
                }
                writeJson(response, HttpServletResponse.SC_OK, decorateFailure(reply, request));
            } catch (McpInvalidParamsException e) {
                log.info(McpMessages.from("MCP_REQUEST_INVALID_PARAMS_INFO").toString());
                writeJson(response, HttpServletResponse.SC_OK, decorateFailure(JsonRpcSupport.invalidParams(id, e.getMessage()), request));
            } catch (McpToolAuthorizationException e) {
                audit.recordAuthorization(AuditState.Authorization.DENIED);
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
            }
        } finally {
            // getStatus reflects whichever setStatus or sendError call the branch that ran made.
            audit.recordHttpStatus(response.getStatus());
            logTerminalAudit(request, audit);
        }
    }

    private boolean isValidContentType(String contentType) {
        if (contentType == null) {
            return false;
        }
        // Parameters after ';' are dropped and the media type is compared case-insensitively. For
        // example, "Application/JSON; charset=utf-8" passes but "application/json-patch+json" does
        // not.
        int parameterSeparator = contentType.indexOf(';');
        String mediaType = parameterSeparator >= 0 ? contentType.substring(0, parameterSeparator) : contentType;
        return APPLICATION_JSON.equalsIgnoreCase(mediaType.trim());
    }

    private void logTerminalAudit(HttpServletRequest request, AuditState audit) {
        // Log the audit line under the request's ECID, then restore the previous value.
        String previous = RequestLogContext.getAttribute("ecid");
        ECID ecid = McpRequestCorrelation.bind(request, ecids);
        try {
            RequestLogContext.setAttribute("ecid", ecid.toString());
            log.fine(audit.serviceAuditMessage());
        } finally {
            // Runs even if logging throws, so the ecid attribute is left as it was found.
            RequestLogContext.setAttribute("ecid", previous);
        }
    }

    /**
     * Runs before any check, so even a 401 audit line carries the HTTP method and OAuth mode.
     */
    private void seedAudit(HttpServletRequest request, AuditState audit) {
        audit.recordHttpMethod(request.getMethod());
        audit.recordOauthMode(McpRequestAuditAttributes.stringAttribute(request, McpRequestAuditAttributes.OAUTH_MODE));
        McpRequestCorrelation.bind(request, ecids);
    }

    private boolean acceptsNotification(String method) {
        return "notifications/initialized".equals(method);
    }

    /**
     * These methods are valid only as requests; when sent as notifications they get a 400 with a
     * JSON-RPC body.
     */
    private boolean requiresRequestId(String method) {
        return "initialize".equals(method)
                || "tools/list".equals(method)
                || "tools/call".equals(method);
    }

    private boolean acceptsMcp(String accept) {
        if (accept == null) {
            return false;
        }
        String lowerCase = accept.toLowerCase(Locale.ROOT);
        return lowerCase.contains(APPLICATION_JSON)
                && lowerCase.contains("text/event-stream");
    }

    /**
     * An absent header counts as recognized; only a present but unsupported value fails.
     */
    private boolean hasRecognizedProtocolVersionHeader(HttpServletRequest request) {
        String header = request.getHeader("MCP-Protocol-Version");
        return header == null || McpSettings.isSupportedProtocolVersion(header);
    }

    /**
     * Gives the version handed to tools. An absent header maps to the lowest supported version and
     * a supported value passes through. An unsupported value yields null, but that case cannot
     * reach tools/call because service rejects it first.
     */
    private String resolvedProtocolVersionHeader(HttpServletRequest request) {
        String header = request.getHeader("MCP-Protocol-Version");
        if (header == null) {
            return McpSettings.LOWEST_SUPPORTED_PROTOCOL_VERSION;
        }
        return McpSettings.isSupportedProtocolVersion(header) ? header : null;
    }

    private JsonObject handle(JsonObject request, HttpServletRequest servletRequest, AuditState audit) {
        JsonValue id = JsonRpcSupport.id(request);
        String method = JsonRpcSupport.method(request);
        // method is non-null here because service returns earlier when it is missing; a switch on
        // a null String would throw.
        switch (method) {
            case "initialize":
                // Present params must be an object. Absent params become null, and initialize then
                // reports a missing protocol version.
                JsonObject initializeParams = paramsObject(
                        request,
                        McpMessages.from("MISSING_INITIALIZE_PROTOCOL_VERSION").toString());
                audit.recordClientName(initializeClientName(initializeParams));
                return initialize(id, initializeParams);
            case "notifications/initialized":
                return null;
            case "tools/list":
                // Lists registry tools followed by the custom SQL tools visible to this caller.
                return JsonRpcSupport.result(id, JsonTextBlocks.objectTemplate("""
{
  "tools": %s
}
""", JsonTextBlocks.literal(toolsList(servletRequest))));
            case "tools/call":
                // Arguments are evaluated left to right, so the params shape is checked before the
                // tool context is built. The tool result is serialized with toJson into the
                // result.
                return JsonRpcSupport.result(
                        id,
                        callTool(
                                paramsObject(request, McpMessages.from("MISSING_PARAMS").toString()),
                                McpToolRequestContext.of(
                                        servletRequest,
                                        resolvedProtocolVersionHeader(servletRequest),
                                        audit),
                                audit)
                                .toJson());
            default:
                // Unknown methods get error code -32601 in a 200 response.
                return JsonRpcSupport.error(id, -32601, McpMessages.from("METHOD_NOT_FOUND").toString());
        }
    }

    /**
     * Absent params yield null and each caller decides what that means. Params that are present
     * but not an object, such as an array, throw invalid params with the caller's message.
     */
    private JsonObject paramsObject(JsonObject request, String invalidParamsMessage) {
        JsonValue params = request.get("params");
        if (params == null) {
            return null;
        }
        if (params.getValueType() != JsonValue.ValueType.OBJECT) {
            throw new McpInvalidParamsException(invalidParamsMessage);
        }
        return request.getJsonObject("params");
    }

    private void handleMissingProtocolVersion(HttpServletResponse response, HttpServletRequest request, JsonValue id) throws IOException {
        // Without an id the error cannot be matched to a request, so a bare 400 is sent. Otherwise
        // the 400 carries an invalid-request body naming the header.
        if (id == null) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        writeJson(response, HttpServletResponse.SC_BAD_REQUEST, decorateFailure(JsonRpcSupport.invalidRequest(
                id,
                McpMessages.format("MISSING_OR_UNSUPPORTED_PROTOCOL_VERSION", "MCP-Protocol-Version")),
                request));
    }

    /**
     * Every JSON body this class writes, success replies included, passes through here. A null
     * body is returned unchanged.
     */
    private JsonObject decorateFailure(JsonObject responseBody, HttpServletRequest request) {
        if (responseBody == null) {
            return null;
        }
        return McpFailureResponseDecorator.decorate(responseBody, McpRequestCorrelation.bind(request, ecids));
    }

    private McpToolResult callTool(
            JsonObject params,
            McpToolRequestContext context,
            AuditState audit) {
        if (params == null) {
            throw new McpInvalidParamsException(McpMessages.from("MISSING_PARAMS").toString());
        }
        JsonValue nameValue = params.get("name");
        // name must be a JSON string; a number, null or an absent name gives MISSING_TOOL_NAME.
        if (nameValue == null || nameValue.getValueType() != JsonValue.ValueType.STRING) {
            throw new McpInvalidParamsException(McpMessages.from("MISSING_TOOL_NAME").toString());
        }
        String toolName = params.getString("name", null);
        JsonValue argumentsValue = params.get("arguments");
        final JsonObject arguments;
        // Missing arguments default to an empty object, so a tool with no required inputs can be
        // called with just a name.
        if (argumentsValue == null) {
            arguments = JsonTextBlocks.emptyObject();
        } else if (argumentsValue.getValueType() != JsonValue.ValueType.OBJECT) {
            throw new McpInvalidParamsException(McpMessages.from("TOOL_ARGUMENTS_MUST_BE_OBJECT").toString());
        } else {
            arguments = params.getJsonObject("arguments");
        }
        // Recorded before lookup, so calls to unknown tool names are audited too.
        audit.recordToolInvocation(toolName, arguments);
        McpTool tool = toolRegistry.tool(toolName);
        if (tool == null) {
            return callCustomSqlTool(toolName, arguments, context, audit);
        }
        // The database argument is audited only when the tool's input schema declares a "database"
        // property.
        if (declaresDatabaseArgument(tool.definition())) {
            audit.recordDatabaseArgument(arguments);
        }
        try {
            // Contract validation runs before execute. Its invalid-params failures are logged at
            // info and rethrown, so service turns them into a JSON-RPC error.
            McpToolInputContractValidator.validate(tool.definition(), arguments);
            return tool.execute(context, arguments);
        } catch (McpInvalidParamsException e) {
            log.info(McpMessages.format("MCP_TOOL_EXECUTION_INFO", tool.definition().name(), throwableMessage(e)));
            throw e;
        } catch (IOException e) {
            log.warning(McpMessages.format("MCP_TOOL_EXECUTION_WARNING", tool.definition().name(), throwableMessage(e)));
            return McpToolResult.errorText(e.getMessage() == null ? McpMessages.from("TOOL_EXECUTION_FAILED").toString() : e.getMessage());
        } catch (McpToolAuthorizationException e) {
            throw e;
        } catch (RuntimeException e) {
            log.severe(McpMessages.format("MCP_TOOL_EXECUTION_SEVERE", tool.definition().name(), throwableMessage(e)));
            return McpToolResult.errorText(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    /**
     * Dispatches a custom SQL tool visible to the request. Unknown tools and
     * unexpected execution failures are returned as MCP error results; invalid
     * parameters and authorization failures are propagated.
     */
    private McpToolResult callCustomSqlTool(
            String toolName,
            JsonObject arguments,
            McpToolRequestContext context,
            AuditState audit) {
        // Null when there is no catalog, a registry tool has this name, the catalog has no such
        // tool, or the caller can see none of its databases. In each case the client gets the same
        // UNKNOWN_TOOL error result.
        CustomSqlToolDefinition definition = visibleCustomDefinition(context, toolName);
        if (definition == null) {
            log.info(McpMessages.format("MCP_UNKNOWN_TOOL_INFO", toolName));
            return McpToolResult.errorText(McpMessages.format("UNKNOWN_TOOL", toolName));
        }
        McpToolDefinition descriptor = customDefinition(context.request(), definition);
        McpSqlDefinition sql = definition.sql();
        // A single-database tool records that database directly because its schema has no database
        // argument. Any other tool records the caller-supplied argument.
        if (sql.databases().size() == 1) {
            audit.recordResolvedDatabase(sql.databases().get(0));
        } else {
            audit.recordDatabaseArgument(arguments);
        }
        try {
            // Validates against the same generated descriptor that tools/list advertises for this
            // tool.
            McpToolInputContractValidator.validate(descriptor, arguments);
            if (customSqlTool == null) {
                log.warning(McpMessages.format(
                        "MCP_TOOL_EXECUTION_WARNING",
                        toolName,
                        "Custom SQL executor is unavailable"));
                return McpToolResult.errorText(McpMessages.from("TOOL_EXECUTION_FAILED").toString());
            }
            return customSqlTool.execute(context, definition, arguments);
        } catch (McpInvalidParamsException e) {
            log.info(McpMessages.format("MCP_TOOL_EXECUTION_INFO", descriptor.name(), throwableMessage(e)));
            throw e;
        } catch (McpToolAuthorizationException e) {
            throw e;
        } catch (RuntimeException e) {
            log.severe(McpMessages.format("MCP_TOOL_EXECUTION_SEVERE", descriptor.name(), throwableMessage(e)));
            return McpToolResult.errorText(McpMessages.from("TOOL_EXECUTION_FAILED").toString());
        }
    }

    /**
     * Clients see sql.displayName as the tool name, and that is the name they send back in
     * tools/call to be resolved by the catalog.
     */
    private McpToolDefinition customDefinition(
            HttpServletRequest request,
            CustomSqlToolDefinition definition) {
        McpSqlDefinition sql = definition.sql();
        return McpToolDefinition.builder()
                .name(sql.displayName())
                .description(sql.description() == null ? "" : sql.description())
                .inputSchema(customInputSchema(request, definition))
                .annotations(customAnnotations(definition))
                .build();
    }

    /**
     * Maps the definition's readOnly and destructive flags to readOnlyHint and destructiveHint.
     */
    private static JsonObject customAnnotations(CustomSqlToolDefinition definition) {
        return Json.createObjectBuilder()
                .add("readOnlyHint", definition.annotations().readOnly())
                .add("destructiveHint", definition.annotations().destructive())
                .build();
    }

    /**
     * Builds the schema for a custom tool. For example, a variable EMP_ID on a tool bound to two
     * databases gives properties "variables" (an object requiring EMP_ID and allowing no other
     * keys) and "database" (a string enum of visible databases). Both properties are required and
     * no other top-level keys are allowed.
     */
    private JsonObject customInputSchema(HttpServletRequest request, CustomSqlToolDefinition definition) {
        JsonObjectBuilder properties = Json.createObjectBuilder();
        JsonArrayBuilder required = Json.createArrayBuilder();
        McpSqlDefinition sql = definition.sql();
        if (!sql.variables().isEmpty()) {
            JsonObjectBuilder variableProperties = Json.createObjectBuilder();
            JsonArrayBuilder requiredVariables = Json.createArrayBuilder();
            for (McpSqlVariable variable : sql.variables()) {
                JsonObjectBuilder property = Json.createObjectBuilder()
                        .add("type", McpSqlVariableTypes.jsonSchemaType(variable.type()))
                        .add("description", McpMessages.format(
                                "CUSTOM_SQL_VARIABLE_ARGUMENT_DESCRIPTION",
                                variable.description(),
                                McpSqlVariableTypes.oracleTypeLabel(variable.type())));
                String format = McpSqlVariableTypes.jsonSchemaFormat(variable.type());
                if (format != null) {
                    property.add("format", format);
                }
                variableProperties.add(variable.name(), property);
                // Every declared variable is required, so a custom tool has no optional binds.
                requiredVariables.add(variable.name());
            }
            properties.add("variables", Json.createObjectBuilder()
                    .add("type", "object")
                    .add("description", McpMessages.from("CUSTOM_SQL_VARIABLES_ARGUMENT_DESCRIPTION").toString())
                    .add("properties", variableProperties)
                    .add("required", requiredVariables)
                    .add("additionalProperties", false));
            required.add("variables");
        }
        // A database argument appears whenever the tool is not bound to exactly one database. Its
        // enum lists only the databases this caller can see, so the schema can differ per request.
        if (sql.databases().size() != 1) {
            JsonArrayBuilder values = Json.createArrayBuilder();
            for (String database : customSqlCatalog.visibleDatabases(request, definition)) {
                values.add(database);
            }
            properties.add("database", Json.createObjectBuilder()
                    .add("type", "string")
                    .add("description", "ORDS MCP database used to execute this tool.")
                    .add("enum", values));
            required.add("database");
        }
        return Json.createObjectBuilder()
                .add("type", "object")
                .add("properties", properties)
                .add("required", required)
                .add("additionalProperties", false)
                .build();
    }

    private CustomSqlToolDefinition visibleCustomDefinition(McpToolRequestContext context, String name) {
        // A registry tool with the same name shadows the custom tool.
        if (customSqlCatalog == null || toolRegistry.find(name) != null) {
            return null;
        }
        CustomSqlToolDefinition definition = customSqlCatalog.resolve(name);
        // A definition whose databases are all invisible to this caller is treated as unknown.
        return definition == null || customSqlCatalog.visibleDatabases(context.request(), definition).isEmpty()
                ? null
                : definition;
    }

    private JsonArray toolsList(HttpServletRequest request) {
        JsonArrayBuilder tools = Json.createArrayBuilder();
        // Registry descriptors come first in the list.
        for (JsonValue descriptor : toolRegistry.toolsList()) {
            tools.add(descriptor);
        }
        if (customSqlCatalog == null) {
            return tools.build();
        }
        // Only the definitions visible to this caller are listed, and a custom tool whose
        // displayName matches a registry tool is skipped, matching the shadowing in
        // visibleCustomDefinition.
        for (CustomSqlToolDefinition definition : customSqlCatalog.visibleDefinitions(request).keySet()) {
            if (toolRegistry.find(definition.sql().displayName()) == null) {
                tools.add(customDefinition(request, definition).toJson());
            }
        }
        return tools.build();
    }

    private static String throwableMessage(Throwable throwable) {
        String message = throwable == null ? null : throwable.getMessage();
        // Falls back to the simple class name when the message is null or blank, so log lines name
        // something.
        return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message;
    }

    private static boolean declaresDatabaseArgument(McpToolDefinition definition) {
        // A tool without a schema, or with a schema lacking properties, counts as not declaring a
        // database.
        JsonObject properties = definition == null || definition.inputSchema() == null
                ? null
                : definition.inputSchema().getJsonObject("properties");
        return properties != null && properties.containsKey("database");
    }

    /**
     * Builds the initialize response from the negotiated protocol version and server metadata.
     */
    private JsonObject initialize(JsonValue id, JsonObject params) {
        String requestedProtocolVersion = params == null ? null : params.getString("protocolVersion", null);
        // Missing params or protocolVersion produce an invalid-params reply that is returned, not
        // thrown, so service writes it with HTTP 200 like any other reply.
        if (requestedProtocolVersion == null) {
            return JsonRpcSupport.invalidParams(
                    id,
                    McpMessages.from("MISSING_INITIALIZE_PROTOCOL_VERSION").toString());
        }
        String negotiated = McpSettings.negotiateProtocolVersion(requestedProtocolVersion);
        return JsonRpcSupport.result(id, JsonTextBlocks.objectTemplate("""
{
  "protocolVersion": %s,
  "capabilities": {
    "tools": {}
  },
  "serverInfo": {
    "name": "ORDS MCP",
    "version": %s
  }
}
""", JsonTextBlocks.literal(negotiated), JsonTextBlocks.literal(Version.INSTANCE.getVersion())));
    }

    private void methodNotAllowed(HttpServletResponse response) throws IOException {
        // sendError produces the container's error response, so no JSON body follows.
        response.setHeader("Allow", "POST");
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    /**
     * The caller chooses the status; the body is always written as UTF-8 application/json.
     */
    private void writeJson(HttpServletResponse response, int status, JsonObject body) throws IOException {
        response.setStatus(status);
        response.setContentType(APPLICATION_JSON);
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(body.toString());
    }

    /**
     * Used both to check incoming Content-Type and Accept headers and as the response content
     * type.
     */
    private final String APPLICATION_JSON = "application/json";

    /**
     * Extracts the client name reported by {@code initialize} in
     * {@code params.clientInfo.name}.
     *
     * <p>Returns {@code null} when params, {@code clientInfo} or a string
     * {@code name} is absent, or when the name is blank.</p>
     */
    static String initializeClientName(JsonObject params) {
        if (params == null) {
            return null;
        }
        JsonObject clientInfo = params.getJsonObject("clientInfo");
        if (clientInfo == null) {
            return null;
        }
        String clientName = clientInfo.getString("name", null);
        return clientName == null || clientName.isBlank() ? null : clientName;
    }

}
