/*
 * Reads a client-supplied ECID from the configured trace header, and reads a request's assigned
 * ECID back from a request attribute. This provider never sets that attribute itself.
 */
package oracle.dbtools.http.ecid;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Takes a client's ECID from the {@code request.traceHeaderName} header (Request-Id by default),
 * and keeps the ECID of each request in the {@code oracle.dbtools.http.ecid} request attribute.
 */
@Provides(ECIDs.class)
@ApplicationScoped
public class ECIDsProvider implements ECIDs {
    /**
     * Package-visible, so other code in this package can store the ECID under the same key.
     */
    static final String ECID_ATTRIBUTE = "oracle.dbtools.http.ecid";

    private final String traceHeader;

    @Inject
    ECIDsProvider(@Named("request.traceHeaderName") final String traceHeader) {
        this.traceHeader = traceHeader;
    }

    @Override
    public Optional<ECID> external(final HttpServletRequest request) {
        // A null or empty header name turns the lookup off, so getHeader is never called with it.
        String value = NullOrEmpty.nullOrEmpty(traceHeader) ? null : request.getHeader(traceHeader);
        // An empty header value counts as absent; any other value is handed to ECID.of.
        return NullOrEmpty.nullOrEmpty(value) ? Optional.empty() : Optional.of(ECID.of(value));
    }

    @Override
    public ECID ecid(final HttpServletRequest request) {
        Object ecid = request.getAttribute(ECID_ATTRIBUTE);
        // Anything under the attribute that is not an ECID yields null.
        return ecid instanceof ECID ? (ECID) ecid : null;
    }
}
