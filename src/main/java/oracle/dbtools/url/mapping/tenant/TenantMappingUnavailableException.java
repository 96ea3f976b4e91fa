package oracle.dbtools.url.mapping.tenant;

import java.io.IOException;

import oracle.dbtools.http.errors.ServiceUnavailableException;

/**
 * The tenant mappings cannot be loaded now (503).
 */
public class TenantMappingUnavailableException extends ServiceUnavailableException {
    private static final long serialVersionUID = 1L;

    /**
     * Private, so instances are made only through from, and the cause is always an IOException.
     */
    private TenantMappingUnavailableException(final IOException cause) {
        super(cause);
    }

    /**
     * @param cause why the mappings cannot be loaded
     * @return the exception
     */
    public static TenantMappingUnavailableException from(final IOException cause) {
        return new TenantMappingUnavailableException(cause);
    }
}
