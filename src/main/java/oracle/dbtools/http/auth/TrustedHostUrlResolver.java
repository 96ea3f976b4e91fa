package oracle.dbtools.http.auth;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The absolute URL base under which the server may name itself to a client: the request's scheme
 * and Host, but only when that Host is one of the trusted hosts ({@code security.host.headers}),
 * so a forged Host header cannot make the server advertise someone else's URL.
 */
@Provides
public class TrustedHostUrlResolver {
    private final String[] trustedHosts;

    /**
     * @param trustedHosts comma separated trusted Host values, may be null
     */
    @Inject
    public TrustedHostUrlResolver(@Optional @Named("security.host.headers") final String trustedHosts) {
        // Split once here; resolve trims each entry and ignores case when comparing.
        this.trustedHosts = Text.commaDelimited(trustedHosts);
    }

    /**
     * @param request a request
     * @return the URL base of its host, or null when no trusted host is configured or the request's
     *         Host is not one of them
     */
    public TrustedHostUrl resolve(final HttpServletRequest request) {
        String host = request.getHeader(HttpHeader.HOST.text());
        // A request without a Host header is never given a URL.
        if (host == null) {
            return null;
        }
        for (String trusted : trustedHosts) {
            // Both sides are trimmed and lower-cased in Locale.ROOT, so " Example.COM" matches
            // "example.com" under any default locale. A port is part of the value: "host:8443"
            // matches only an entry with that port.
            if (trusted.trim().toLowerCase(Locale.ROOT).equals(host.trim().toLowerCase(Locale.ROOT))) {
                // The request's trimmed Host is used, not the entry, so its case is kept as sent.
                return new TrustedHostUrl(UriRequest.uriRequest(request).getScheme() + "://" + host.trim());
            }
        }
        return null;
    }
}
