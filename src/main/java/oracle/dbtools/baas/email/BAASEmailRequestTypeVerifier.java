/*
 * Rejects a request unless its requesttype parameter is exactly one of the two allowed values,
 * turning any failure into a 400 error.
 */
package oracle.dbtools.baas.email;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAASVerifier;
import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class BAASEmailRequestTypeVerifier implements BAASVerifier {
    private static final List<String> ALLOWED_TYPES = Arrays.asList("verifyemail", "resetpwd");
    @Override
    public void verify(HttpServletRequest req) throws BAASVerifier.Exception {
        String requestType = req.getParameter("requesttype");
        try {
            // A null or empty value fails here, before the list lookup, and the lookup is
            // case-sensitive.
            IllegalArgumentChecker.ifNullOrEmptyThrowIAE(requestType);
            if (!ALLOWED_TYPES.contains(requestType)) {
                throw new IllegalArgumentException("contains invalid value");
            }
        } catch (IllegalArgumentException e) {
            // The parameter name is prefixed to the failure text, giving for example "requesttype
            // contains invalid value".
            throw new BAASVerifier.Exception(HttpServletResponse.SC_BAD_REQUEST, "requesttype " + e.getMessage());
        }
    }
}
