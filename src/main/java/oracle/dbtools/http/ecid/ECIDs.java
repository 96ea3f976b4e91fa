package oracle.dbtools.http.ecid;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.ecid.ECID;

/**
 * The execution context id (ECID) of requests, which ties together everything logged for one
 * request.
 */
public interface ECIDs {
    /**
     * @param request the request
     * @return the ECID the client sent in the trace header, if any
     */
    Optional<ECID> external(HttpServletRequest request);

    /**
     * @param request the request
     * @return the ECID given to the request when it arrived, or null
     */
    ECID ecid(HttpServletRequest request);
}
