package oracle.dbtools.conf.remote;

import java.util.Map;

import oracle.dbtools.common.ecid.ECID;

/**
 * What identifies a request to the (deprecated) remote validation link: the values of the link's
 * parameters taken from the request, and the request's ECID.
 */
public class RemoteValidationIdentifierImpl {
    private final Map<String, String> parameters;
    private final ECID ecid;

    /**
     * @param parameters the link's parameter values
     * @param ecid the request's ECID, or null
     */
    public RemoteValidationIdentifierImpl(final Map<String, String> parameters, final ECID ecid) {
        this.parameters = parameters;
        this.ecid = ecid;
    }

    /**
     * @return the link's parameter values, by parameter name
     */
    public Map<String, String> parameters() {
        return parameters;
    }
}
