/*
 * Lists the access modes: UNAVAILABLE is off and names no pool setting, while each JWT mode is
 * available and names the pool setting key whose value a request must hold.
 */
package oracle.dbtools.ords.mcp.access;

public enum McpAccessMode {
    UNAVAILABLE(false, null),
    JWT_SCOPE(true, "mcp.scope"),
    JWT_ROLE(true, "mcp.role");

    private final boolean available;
    private final String poolSetting;

    McpAccessMode(boolean available, String poolSetting) {
        this.available = available;
        this.poolSetting = poolSetting;
    }

    public boolean available() {
        return available;
    }

    public String poolSetting() {
        return poolSetting;
    }
}
