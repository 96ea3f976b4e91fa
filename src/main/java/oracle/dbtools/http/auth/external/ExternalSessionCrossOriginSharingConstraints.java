package oracle.dbtools.http.auth.external;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.http.cors.CrossOriginSharingConstraints;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;

/**
 * The origins trusted to send requests that carry an external session
 * ({@code security.externalSessionTrustedOrigins}): with none listed, only requests from the
 * server's own origin (or with no origin) are trusted.
 */
public class ExternalSessionCrossOriginSharingConstraints implements CrossOriginSharingConstraints {
    private final List<String> origins;

    /**
     * @param origins the trusted origins, may be null or empty
     */
    public ExternalSessionCrossOriginSharingConstraints(final String[] origins) {
        // Null is treated as no origins. Arrays.asList is a view over the array, so changes to the
        // caller's array still show through.
        this.origins = origins == null ? Collections.emptyList() : Collections.unmodifiableList(Arrays.asList(origins));
    }

    @Override
    public CrossOriginSharingPolicy policy() {
        // An empty list means DENY: no other origin is allowed, leaving only same-origin requests
        // or ones without an origin.
        return origins.isEmpty() ? CrossOriginSharingPolicy.DENY : CrossOriginSharingPolicy.ALLOW;
    }

    @Override
    public Iterable<String> allowedOrigins() {
        return origins;
    }

    @Override
    public String dynamicAllowedOriginsSource() {
        // No dynamic source: the allowed origins are only the fixed list.
        return null;
    }
}
