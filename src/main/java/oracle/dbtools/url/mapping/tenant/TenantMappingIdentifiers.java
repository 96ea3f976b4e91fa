package oracle.dbtools.url.mapping.tenant;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.settings.HttpSettings;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Tells which tenant a request is for: the host it was sent to, or, behind a trusted proxy that
 * names it, the host in the header {@code security.externalHostMappingHeader}.
 */
@Provides
@ApplicationScoped
public class TenantMappingIdentifiers {
    private final String hostHeader;

    /**
     * @param hostHeader the header naming the host to map, null for none
     */
    @Inject
    public TenantMappingIdentifiers(@Optional @Named(HttpSettings.EXTERNAL_HOST_MAPPING_HEADER) final String hostHeader) {
        // A blank header name counts as no header, so the host then always comes from the server
        // name.
        this.hostHeader = hostHeader == null || hostHeader.isBlank() ? null : hostHeader.trim();
    }

    /**
     * @param request a request
     * @return the identifier of its tenant
     */
    public TenantMappingIdentifier from(final HttpServletRequest request) {
        final String mappedHost = hostHeader == null ? null : request.getHeader(hostHeader);
        // A missing or blank header value falls back to getServerName. A value such as " a.example
        // " is trimmed before it is mapped.
        final String host = mappedHost == null || mappedHost.isBlank() ? request.getServerName() : mappedHost.trim();
        return TenantMappingIdentifier.ofHost(host);
    }
}
