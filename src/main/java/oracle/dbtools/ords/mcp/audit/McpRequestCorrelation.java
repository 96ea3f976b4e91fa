/*
 * Settles one ECID for a request and stores it under the request attribute
 * oracle.dbtools.http.ecid. It reuses the ECID that the ECIDs helper already returns for the
 * request. Failing that, it takes one that external finds in the request, and otherwise it makes a
 * random one.
 */
package oracle.dbtools.ords.mcp.audit;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.http.ecid.ECIDs;

public final class McpRequestCorrelation {

    private McpRequestCorrelation() {
    }

    public static ECID bind(HttpServletRequest request, ECIDs ecids) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(ecids, "ecids");
        ECID resolved = resolve(request, ecids);
        request.setAttribute("oracle.dbtools.http.ecid", resolved);
        return resolved;
    }

    private static ECID resolve(HttpServletRequest request, ECIDs ecids) {
        ECID existing = ecids.ecid(request);
        if (existing != null) {
            return existing;
        }
        return ecids.external(request).orElseGet(ECID::random);
    }
}
