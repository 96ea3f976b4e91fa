/*
 * Names the request attributes that carry OAuth audit data and reads them back as strings. Each
 * name is prefixed with this class's fully qualified name, so OAUTH_SUB ends in ".oauthSub" and
 * cannot clash with other attributes. stringAttribute turns a null request, a blank name, or an
 * absent or blank value into null.
 */
package oracle.dbtools.ords.mcp.audit;

import javax.servlet.http.HttpServletRequest;

public final class McpRequestAuditAttributes {

    public static final String OAUTH_SUB = attribute("oauthSub");
    public static final String OAUTH_ISSUER = attribute("oauthIssuer");
    public static final String OAUTH_MODE = attribute("oauthMode");

    public static final String MODE_SCOPE = "scope";
    public static final String MODE_ROLE = "role";

    private McpRequestAuditAttributes() {
    }

    public static String stringAttribute(HttpServletRequest request, String attributeName) {
        if (request == null || attributeName == null || attributeName.isBlank()) {
            return null;
        }
        Object value = request.getAttribute(attributeName);
        if (value == null) {
            return null;
        }
        // Values that are not strings are read through toString before the blank check.
        String text = value.toString();
        return text.isBlank() ? null : text;
    }

    private static String attribute(String suffix) {
        return McpRequestAuditAttributes.class.getName() + "." + suffix;
    }
}
