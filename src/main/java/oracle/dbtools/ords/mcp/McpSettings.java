/*
 * Holds the MCP endpoint path, configuration keys, JSON Schema keywords, protocol headers,
 * protocol versions and argument limits as constants, plus helpers for protocol version
 * negotiation and the feature switch. The lowest and latest versions come from the first and last
 * positions of SUPPORTED_PROTOCOL_VERSIONS, so appending a version makes it the latest.
 * Negotiation works in three cases: a supported requested version is returned unchanged, an
 * unsupported one falls back to the latest, and a missing one gives null.
 */
package oracle.dbtools.ords.mcp;

import java.io.IOException;
import java.util.List;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.conf.ConfigurationContext;

/** MCP-specific paths, configuration keys and protocol constants. */
public final class McpSettings {

    private McpSettings() {
    }
    public static final String MCP_CONTEXT_PATH = "/mcp";
    /** Feature setting enabling the MCP server. */
    public static final String MCP_FEATURE_SETTING = "feature.mcp";
    /** Feature setting for large schema reports. */
    public static final String MCP_SCHEMA_REPORTS_FEATURE_SETTING = "feature.mcp.schemaReports";

    public static final String MCP_SERVER_ACCESS_SCOPE = "urn:oracle:dbtools:ords:mcpserver:all";
    public static final String MCP_SERVER_ACCESS_ROLE = "ORDS_MCP_SERVER";
    public static final String MCP_PROTECTED_RESOURCE_METADATA_PATH = "/.well-known/oauth-protected-resource/mcp"; // As per web standard
    public static final String MCP_RESOURCE_NAME = "ORDS MCP Server";

    public static final String MCP_JWT_PROFILE_ISSUER_SETTING = "mcp.security.jwt.profile.issuer";
    public static final String MCP_JWT_PROFILE_AUDIENCE_SETTING = "mcp.security.jwt.profile.audience";
    public static final String MCP_JWT_PROFILE_JWK_URL_SETTING = "mcp.security.jwt.profile.jwk.url";
    public static final String MCP_JWT_PROFILE_ROLE_CLAIM_NAME_SETTING = "mcp.security.jwt.profile.role.claim.name";
    public static final String MCP_JWT_PROFILE_AUTHORIZATION_SERVER_URL_SETTING = "mcp.security.jwt.profile.authorization.server.url";

    public static final String MCP_SCOPE_SETTING = "mcp.scope";
    public static final String MCP_ROLE_SETTING = "mcp.role";

    /**
     * Key bound in McpFeatureSettings to the setting typed by McpDatabaseAuthentication, which
     * defaults to PASSWORD.
     */
    public static final String MCP_DATABASE_AUTHENTICATION_SETTING = "db.authentication";

    // DeepSec database access token settings
    public static final String MCP_DEEPSEC_TOKEN_ENDPOINT_SETTING = "db.access.token.endpoint";
    public static final String MCP_DEEPSEC_CLIENT_ID_SETTING = "db.access.client.id";
    public static final String MCP_DEEPSEC_CLIENT_SECRET_SETTING = "db.access.client.secret";
    public static final String MCP_DEEPSEC_SCOPE_SETTING = "db.access.scope";

    /**
     * Key of the description setting that McpFeatureSettings registers under MCP_DB_DESCRIPTION.
     */
    public static final String DATABASE_DESCRIPTION_KEY = "db.description";

    // Keys and constants for JSON Schema
    public static final String JSON_SCHEMA_KEY = "$schema";
    public static final String JSON_SCHEMA_DRAFT_07_URI = "http://json-schema.org/draft-07/schema#";
    public static final String JSON_SCHEMA_TYPE_KEY = "type";
    public static final String JSON_SCHEMA_PROPERTIES_KEY = "properties";
    public static final String JSON_SCHEMA_REQUIRED_KEY = "required";
    public static final String JSON_SCHEMA_DESCRIPTION_KEY = "description";
    public static final String JSON_SCHEMA_DEFAULT_KEY = "default";

    public static final String JSON_SCHEMA_OBJECT_TYPE = "object";
    public static final String JSON_SCHEMA_STRING_TYPE = "string";
    public static final String JSON_SCHEMA_BOOLEAN_TYPE = "boolean";

    public static final boolean JSON_SCHEMA_DEFAULT_FALSE = false;

    // Defaults and limits for model-supplied arguments
    public static final String UNKNOWN_MCP_CLIENT = "UNKNOWN-MCP-CLIENT";
    public static final String UNKNOWN_LLM_MODEL = "UNKNOWN-LLM";
    public static final String READ_ONLY_HINT_KEY = "readOnlyHint";

    public static final int MODEL_ARGUMENT_MAXIMUM_LENGTH = 200;

    /** HTTP header carrying the negotiated MCP protocol version. */
    public static final String MCP_PROTOCOL_VERSION_HEADER = "MCP-Protocol-Version";
    /** The JSON-RPC protocol version. */
    public static final String JSON_RPC_VERSION = "2.0";

    /** Accept header media types of the streamable HTTP transport. */
    public static final String SUPPORTED_ACCEPT_HEADER = "application/json, text/event-stream";

    public static final String MCP_PROTOCOL_VERSION_2025_06_18 = "2025-06-18";
    public static final String MCP_PROTOCOL_VERSION_2025_11_25 = "2025-11-25";

    /**
     * Position matters, because index 0 is taken as the lowest version and the last index as the
     * latest. List.of makes the list immutable, so these derived constants cannot drift from it at
     * runtime.
     */
    public static final List<String> SUPPORTED_PROTOCOL_VERSIONS = List.of(MCP_PROTOCOL_VERSION_2025_06_18,
            MCP_PROTOCOL_VERSION_2025_11_25);

    /**
     * These must stay below the list declaration. Static fields initialize in textual order, and a
     * simple-name forward reference to SUPPORTED_PROTOCOL_VERSIONS would not compile.
     */
    public static final String LOWEST_SUPPORTED_PROTOCOL_VERSION = SUPPORTED_PROTOCOL_VERSIONS.get(0);
    public static final String LATEST_PROTOCOL_VERSION = SUPPORTED_PROTOCOL_VERSIONS
            .get(SUPPORTED_PROTOCOL_VERSIONS.size() - 1);

    /**
     * The null check comes first because contains(null) on a List.of list throws
     * NullPointerException instead of returning false.
     */
    public static boolean isSupportedProtocolVersion(final String protocolVersion) {
        return protocolVersion != null && SUPPORTED_PROTOCOL_VERSIONS.contains(protocolVersion);
    }

    /**
     * Example: a version in the list comes back as is, while "x" yields LATEST_PROTOCOL_VERSION.
     * null yields null, so the caller can tell that no version was sent.
     */
    public static String negotiateProtocolVersion(final String requestedVersion) {
        if (requestedVersion == null) {
            return null;
        } else {
            return isSupportedProtocolVersion(requestedVersion) ? requestedVersion : LATEST_PROTOCOL_VERSION;
        }
    }

    /**
     * Returns false instead of throwing when the configuration context or its global settings are
     * null.
     */
    public static boolean featureEnabled(final ConfigurationContext configurationContext) throws IOException {
        if (configurationContext == null) {
            return false;
        }
        // An absent setting leaves the feature disabled.
        SecureConfiguration globalSettings = configurationContext.globalSettings();
        // Boolean.parseBoolean accepts only "true", ignoring case, so values such as "yes" or "1"
        // leave the feature disabled.
        return globalSettings != null && Boolean.parseBoolean(globalSettings.get(MCP_FEATURE_SETTING, "false"));
    }
}
