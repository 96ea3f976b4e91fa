package oracle.dbtools.ords.mcp.audit;

import jakarta.inject.Inject;

import java.security.Principal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.ecid.ECIDs;
import oracle.dbtools.ords.mcp.tools.McpToolRequestContext;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Tags a borrowed session with the MCP call it serves: the client identifier is the caller (the
 * OAuth subject, else the principal name), the module the MCP client, the action the tool, plus the
 * request's ECID. The tags are cleared when the session goes back to the pool
 * ({@code McpClientContext.clear}).
 */
@Provides
public class McpConnectionContextManager {

    private static final String ACTION = "OCSID.ACTION";
    private static final int ACTION_MAX_BYTES = 32;
    private static final String CLIENT_ID = "OCSID.CLIENTID";
    private static final int CLIENT_ID_MAX_BYTES = 64;
    private static final String ECID_PROPERTY = "OCSID.ECID";
    private static final int ECID_MAX_BYTES = 64;
    private static final String MODULE = "OCSID.MODULE";
    private static final int MODULE_MAX_BYTES = 48;

    private final ECIDs ecids;

    @Inject
    public McpConnectionContextManager(final ECIDs ecids) {
        this.ecids = Objects.requireNonNull(ecids, "ecids");
    }

    /**
     * Sets the client information of the request on the session
     *
     * @param connection the borrowed session
     * @param requestContext the tool call, or null
     * @throws SQLException if the driver refuses the client information
     */
    public void apply(final Connection connection, final McpToolRequestContext requestContext) throws SQLException {
        if (connection == null || requestContext == null) {
            return;
        }
        final HttpServletRequest request = requestContext.request();
        final AuditState audit = requestContext.auditState();
        final Properties props = new Properties();
        setProperty(props, CLIENT_ID, caller(request), CLIENT_ID_MAX_BYTES);
        setProperty(props, MODULE, audit == null ? null : audit.clientName(), MODULE_MAX_BYTES);
        setProperty(props, ACTION, audit == null ? null : audit.toolName(), ACTION_MAX_BYTES);
        final ECID ecid = ecids.ecid(request);
        setProperty(props, ECID_PROPERTY, ecid == null ? null : ecid.toString(), ECID_MAX_BYTES);
        connection.setClientInfo(props);
    }

    private static String caller(final HttpServletRequest request) {
        final String subject = McpRequestAuditAttributes.stringAttribute(request, McpRequestAuditAttributes.OAUTH_SUB);
        if (subject != null) {
            return subject;
        }
        final Principal principal = request.getUserPrincipal();
        return principal == null ? null : principal.getName();
    }

    private static void setProperty(final Properties props, final String name, final String value, final int maxBytes) {
        if (value != null && !value.isBlank()) {
            props.setProperty(name, Text.truncate(value, maxBytes));
        }
    }
}
