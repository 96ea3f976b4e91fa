package oracle.dbtools.restsql;

import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.restsql.util.VersionUtil;

/**
 * The REST enabled SQL service is not enabled for the pool (restEnabledSql.active is not true): 503.
 */
public class SQLServletDisabledException extends ServiceUnavailableException {
    private static final long serialVersionUID = 1L;

    public SQLServletDisabledException() {
        // The arguments are the setting name, where it is set, and the product name. They match
        // ERROR_SERVICE_DISABLED in the export servlet, so both services report the same text.
        super(Reason.reason("request", SQLMessages.from("DisabledServletNotAvailable", "restEnabledSql.active",
                "defaults", VersionUtil.getVersion().getProductName())));
    }
}
