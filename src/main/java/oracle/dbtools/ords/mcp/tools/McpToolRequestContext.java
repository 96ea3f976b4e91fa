/*
 * Immutable bundle of one HTTP request, the negotiated protocol version and an optional audit
 * state, passed to McpTool.execute. The factories and the constructors take the same arguments,
 * and each two-argument form leaves the audit state null.
 */
package oracle.dbtools.ords.mcp.tools;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.ords.mcp.audit.AuditState;

/**
 * Per-request information that a tool might need.
 */
public final class McpToolRequestContext {

    private final HttpServletRequest request;
    private final String protocolVersion;
    private final AuditState auditState;

    public static McpToolRequestContext of(
            HttpServletRequest request,
            String protocolVersion) {
        return new McpToolRequestContext(request, protocolVersion, null);
    }

    public static McpToolRequestContext of(
            HttpServletRequest request,
            String protocolVersion,
            AuditState auditState) {
        return new McpToolRequestContext(request, protocolVersion, auditState);
    }

    public McpToolRequestContext(HttpServletRequest request, String protocolVersion) {
        this(request, protocolVersion, null);
    }

    public McpToolRequestContext(
            HttpServletRequest request,
            String protocolVersion,
            AuditState auditState) {
        // The request and the protocol version are required and fail at once with
        // NullPointerException, while auditState may be null and callers of auditState() must
        // allow for that.
        this.request = Objects.requireNonNull(request, "request");
        this.protocolVersion = Objects.requireNonNull(protocolVersion, "protocolVersion");
        this.auditState = auditState;
    }

    public String protocolVersion() {
        return protocolVersion;
    }

    public HttpServletRequest request() {
        return request;
    }

    public AuditState auditState() {
        return auditState;
    }
}
