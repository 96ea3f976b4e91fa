package oracle.dbtools.url.mapping.tenant;

import java.io.IOException;

import oracle.dbtools.http.errors.ServletResponseException;

/**
 * The remote configuration server failed to give the tenant mappings (502).
 */
public class RemoteTenantMappingException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    /**
     * The constructor is private, so instances come only from the from method.
     */
    private RemoteTenantMappingException(final IOException cause) {
        // 502 marks the failure as the remote configuration server's, not this server's.
        super(502, SERVER_ERROR, cause);
    }

    /**
     * @param cause the failure of the remote server
     * @return the exception
     */
    public static RemoteTenantMappingException from(final IOException cause) {
        return new RemoteTenantMappingException(cause);
    }
}
