package oracle.dbtools.url.mapping.tenant;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.url.mapping.URLMappingMessages;

/**
 * No tenant is mapped for a request (404).
 */
public class TenantMappingNotFoundException extends NotFoundException {
    private static final long serialVersionUID = 1L;

    /**
     * @param id the identifier no tenant is mapped for
     */
    public TenantMappingNotFoundException(final String id) {
        // The identifier is only the message argument. When thrown by the dispatcher it is the
        // request URI, not a host.
        super(Reason.reason("url", new TranslatableMessage(URLMappingMessages.class, "TENANT_MAPPING_NOT_FOUND", "", id)));
    }
}
