/*
 * Adds a redirect handler id and a URI to a party principal. Its builder re-declares each
 * inherited setter with a PARBasedPrincipal.Builder return type, so a chain of calls keeps access
 * to handlerId and addRedirect and ends in a PARBasedPrincipal.
 */
package oracle.dbtools.auth;

import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.auth.principal.PartyType;

public interface PARBasedPrincipal extends PartyPrincipal {
    
    /**
     * The id of the handler responsible to handle the http redirect 
     *  
     * @return the handler id
     */
    public Number handlerId();
    
    /**
     * In the shown implementation this returns the value last passed to the builder's addRedirect,
     * or null if none was set.
     */
    public String getURI();
    
    @Override
    public PARBasedPrincipal.Builder modify();
    
    public interface Builder extends PartyPrincipal.Builder {
        // identity part
        @Override
        public PARBasedPrincipal.Builder identityDomain(final IdentityDomain domain);
        
        @Override
        public PARBasedPrincipal.Builder identityDomain(final String principal, final String domain);
        
        @Override
        public PARBasedPrincipal.Builder name(final String name);
        
        @Override
        public PARBasedPrincipal.Builder partyType(final PartyType partyType);
        
        // our part
        public PARBasedPrincipal.Builder handlerId(final Number handlerId);
        
        public PARBasedPrincipal.Builder addRedirect(final String redirectURI);
        
        @Override
        public PARBasedPrincipal build();
    }
}
