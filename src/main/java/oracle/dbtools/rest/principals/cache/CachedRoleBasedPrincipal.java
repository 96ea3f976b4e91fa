package oracle.dbtools.rest.principals.cache;

import java.math.BigDecimal;
import java.time.Instant;

import oracle.dbtools.auth.RoleBasedPrincipal;

/**
 * The principal of a bearer token, kept with the time its token expires (when known).
 */
final class CachedRoleBasedPrincipal {
    private final RoleBasedPrincipal principal;
    private final Instant expires;

    private CachedRoleBasedPrincipal(final RoleBasedPrincipal principal, final Instant expires) {
        this.principal = principal;
        this.expires = expires;
    }

    static Builder builder() {
        return new Builder();
    }

    RoleBasedPrincipal getPrincipal() {
        return principal;
    }

    boolean hasExpiration() {
        return expires != null;
    }

    /**
     * @return true while the token has not expired
     */
    boolean isValid() {
        // An entry without an expiration is never valid here. Callers check hasExpiration first to
        // tell an unknown expiration from an expired one.
        return expires != null && Instant.now().isBefore(expires);
    }

    static final class Builder {
        private RoleBasedPrincipal principal;
        private BigDecimal expiration;

        Builder principal(final RoleBasedPrincipal principal) {
            this.principal = principal;
            return this;
        }

        /**
         * @param seconds the number of seconds the token is valid from now, null when unknown
         * @return this builder
         */
        Builder expiration(final BigDecimal seconds) {
            this.expiration = seconds;
            return this;
        }

        CachedRoleBasedPrincipal build() {
            // The seconds are turned into milliseconds and counted from build time, not from when
            // the token was issued. For example, 1.5 gives now plus 1500 ms, and longValue drops
            // anything below a millisecond.
            return new CachedRoleBasedPrincipal(principal,
                    expiration == null ? null : Instant.now().plusMillis(expiration.movePointRight(3).longValue()));
        }
    }
}
