package oracle.dbtools.auth.domain;

import javax.security.auth.callback.Callback;

/**
 * Callback that asks for the identity domain that the credentials are authenticated in.
 */
public class IdentityDomainCallback implements Callback {
    private IdentityDomain identityDomain = IdentityDomain.none();

    /**
     * @return the identity domain, {@link IdentityDomain#none()} when the handler did not set one.
     */
    public IdentityDomain getIdentityDomain() {
        return identityDomain;
    }

    /**
     * @param identityDomain the identity domain, null for none.
     */
    public void setIdentityDomain(final IdentityDomain identityDomain) {
        // Null is mapped to none, so getIdentityDomain never returns null and callers can test
        // hasIdentityDomain directly.
        this.identityDomain = identityDomain == null ? IdentityDomain.none() : identityDomain;
    }
}
