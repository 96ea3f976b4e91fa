/*
 * Holds a non-null absolute URL base and builds absolute URLs from it by appending a raw path and
 * an optional query.
 */
package oracle.dbtools.http.auth;

import java.util.Objects;

/**
 * Absolute URL base of a trusted host.
 */
public final class TrustedHostUrl {
    private final String trustedUrlBase;

    TrustedHostUrl(String trustedUrlBase) {
        this.trustedUrlBase = Objects.requireNonNull(trustedUrlBase, "trustedUrlBase");
    }

    public String urlBase() {
        return trustedUrlBase;
    }

    /**
     * The path is appended as given; a null or empty query adds no '?'.
     */
    public String absoluteUrl(String rawPath, String rawQuery) {
        StringBuilder absolute = new StringBuilder(trustedUrlBase)
                .append(rawPath);
        if (rawQuery != null && !rawQuery.isEmpty()) {
            absolute.append('?').append(rawQuery);
        }
        return absolute.toString();
    }
}
