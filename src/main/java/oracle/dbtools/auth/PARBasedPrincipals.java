package oracle.dbtools.auth;

import java.security.Principal;

/**
 * Builders and converters for {@link PARBasedPrincipal} instances.
 */
public interface PARBasedPrincipals {
    
    // builders
    
    /**
     * <p>Creates a principal builder with the given name.</p>
     * @param name not null.
     * @return not null.
     */
    public PARBasedPrincipal.Builder builder(final String name);
    
    /**
     * <p>Creates a principal builder with the given name.</p>
     * @param principal not null.
     * @param domain can be null.
     * @return not null.
     */
    public PARBasedPrincipal.Builder builder(final String principal, final String domain);

    
    // converters
    
    /**
     * <p>Returns a {@link PARBasedPrincipal} instance from the given principal instances.</p>
     * @param principal not null
     * @return PARBasedPrincipal
     */
    public PARBasedPrincipal principal(final Iterable<Principal> principal);
    
    /**
     * <p>Returns a string representation of the given PARBasedPrincipal instance.</p>
     * @param principal not null
     * @return string representation
     */
    public String toString(final PARBasedPrincipal principal);
}
