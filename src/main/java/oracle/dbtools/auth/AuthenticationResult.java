package oracle.dbtools.auth;

import java.security.Principal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.auth.principal.PartyPrincipals;
import oracle.dbtools.auth.principal.PartyType;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * Authentication result.
 */
public class AuthenticationResult implements Iterable<Principal> {

    /**
     * Instances are created only through Builder.build(), which controls which status, principals
     * and context are kept.
     */
    private AuthenticationResult(final AuthenticationStatus status,
                                 final AuthenticationChallenge challenge,
                                 final Iterable<Principal> principals,
                                 final Map<String, Object> context) {
        this.status = status;
        this.challenge = challenge;
        this.principals = principals;
        this.context = context;
    }

    /**
     * The authentication challenge associated with this result, or
     * {@link Challenges#NO_CHALLENGE} when none was given.
     * 
     * @return authentication challenge.
     */
    public AuthenticationChallenge challenge() {
        return challenge;
    }

    /**
     * <p>An implementation can attach information to the result
     * that is consumed by later stages of the authentication flow.</p>
     * @return not {@code null}. 
     */
    public Map<String, Object> context() {
        return context;
    }

    /**
     * Equality ignores the context, so two results that differ only in their attributes are equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AuthenticationResult other = (AuthenticationResult) obj;
        if (challenge == null) {
            if (other.challenge != null) {
                return false;
            }
        } else if (!challenge.equals(other.challenge)) {
            return false;
        }
        if (principals == null) {
            if (other.principals != null) {
                return false;
            }
        } else if (!Iterables.equals(principals, other.principals)) {
            return false;
        }
        if (status != other.status) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((challenge == null) ? 0 : challenge.hashCode());
        // This hashes the principals list itself, while equals compares element by element. Both
        // are built as ArrayList or the empty list.
        result = prime * result + ((principals == null) ? 0 : principals.hashCode());
        result = prime * result + ((status == null) ? 0 : status.hashCode());
        return result;
    }

    /**
     * <p>True when this result defines a public (anonymous) context.
     * When this method returns true, the result {@link #status()} equals
     * {@link AuthenticationStatus#PUBLIC}.</p>
     *
     * @return true when this result is public (anonymous).
     */
    public boolean isPublic() {
        final AuthenticationStatus status = status();
        return AuthenticationStatus.PUBLIC == status;
    }

    /**
     * When this method returns true, the result {@link #status()} equals
     * {@link AuthenticationStatus#VALID}.
     * @return true when this result defines a valid context.
     */
    public boolean isValid() {
        final AuthenticationStatus status = status();
        return AuthenticationStatus.VALID == status;
    }

    @Override
    public Iterator<Principal> iterator() {
        // For results that are not VALID or PUBLIC, this iterates an empty list.
        return principals.iterator();
    }

    /**
     * Copies the principals, challenge and context into a new builder. The principals are re-added
     * one by one, which resets the status according to the rules of the Iterable constructor.
     */
    public Builder modify() {
        final Builder b = new Builder(this);
        return b;
    }

    /**
     * Result status code.
     * @return result status code.
     */
    public AuthenticationStatus status() {
        return status;
    }
    
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("AuthenticationResult [status=");
        builder.append(status);
        builder.append(", principals=");
        builder.append(principals);
        builder.append(", challenge=");
        builder.append(challenge);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Creates and returns a validation result with status code
     * INVALID and an {@link Challenges#NO_CHALLENGE} challenge.
     *
     * @return invalid result. Never null.
     */
    public static AuthenticationResult invalid() {
        return invalid(Challenges.NO_CHALLENGE);
    }

    /**
     * Creates and returns a validation result with status code
     * INVALID and the given challenge.
     *
     * @param challenge optional challenge associated with result. Can be null.
     * @return invalid result with challenge. Never null.
     */
    public static AuthenticationResult invalid(final AuthenticationChallenge challenge) {
        return new Builder(AuthenticationStatus.INVALID)
                .challenge(challenge)
                .build();
    }

    /**
     * Creates and returns a not authorized result with status code
     * NOT_AUTHORIZED.
     *
     * @param challenge if not null indicates why client is not authorized. Can be null.
     * @return not authorized result. Never null.
     */
    public static AuthenticationResult notAuthorized(AuthenticationChallenge challenge) {
        return new Builder(AuthenticationStatus.NOT_AUTHORIZED)
                .challenge(challenge)
                .build();
    }

    /**
     * <p>Returns a validation result for public (anonymous) context.</p>
     * @return public result. Never null.
     */
    public static AuthenticationResult publicResource() {
        // The same shared instance is returned on every call.
        return PUBLIC;
    }

    /**
     * Creates and returns a validation result with unknown status and
     * {@link Challenges#NO_CHALLENGE}.
     *
     * @return unknown result. Never null.
     */
    public static AuthenticationResult unknown() {
        return unknown(Challenges.NO_CHALLENGE);
    }

    /**
     * Creates and returns a validation result with unknown status and
     * given challenge.
     *
     * @param challenge optional challenge associated with result. Can be null.
     * @return unknown result with challenge. Never null.
     */
    public static AuthenticationResult unknown(final AuthenticationChallenge challenge) {
        return new Builder(AuthenticationStatus.UNKNOWN)
                .challenge(challenge)
                .build();
    }

    /**
     * Returns a result with status <code>VALID</code> <b>and no challenge</b>.
     * and the given principals. If the given iterable is null or empty, the
     * returned result will have status <code>UNKNOWN</code>.
     *
     * <p>Principals after the first that are not party principals are added as roles.</p>
     *
     * @param principals The array/list of principals included in the result. If null, and UNKNOWN is returned
     * @return validation result.
     */
    public static AuthenticationResult valid(final Iterable<Principal> principals) {
        return new Builder(principals)
                .build();
    }

    /**
     * Returns a result with status <code>VALID</code> <b>and no challenge</b>.
     * and the given principal.
     * @param principal principal to include in the result. Can NOT be null.
     * @return validation result.
     */
    public static AuthenticationResult valid(final PartyPrincipal principal) {
        return new Builder(principal)
                .build();
    }
    
    /**
     * Returns a result builder with status <code>VALID</code> <b>and no
     * challenge</b> and the given principal.
     * @param name The name of the end-user principal.
     * @return validation result builder.
     */
    public static AuthenticationResult.Builder valid(final String name) {
        // The end-user principal is added first, so it becomes the identity that identityDomain
        // and partyType modify.
        return new Builder(AuthenticationStatus.VALID)
                   .add(PRINCIPALS.endUser(name).build());
    }
    
    /**
     * Get the type of party that was authenticated.
     * 
     * This method checks the first subsequent principal to determine the party type.
     * 
     * @return PartyType for the authenticated user. Null if no subsequent principals.
     */
    public PartyType getAuthenticationPartyType() {
        // The first principal is the identity, so the party type is read from the second one, the
        // first role or scope.
        Iterable<Principal> subsequentPrincipals = Iterables.subsequent(this);
        if (subsequentPrincipals.iterator().hasNext()) {
          Principal attributePrincipal = subsequentPrincipals.iterator().next();
          if (attributePrincipal instanceof PartyPrincipal) {
            PartyPrincipal partyPrincipal = (PartyPrincipal) attributePrincipal;
            return partyPrincipal.partyType();
          }
        }
        return null;
    }

    /**
     * Utility method for builder to determine resolution state of status.
     * If we have NOT_AUTHORIZED or INVALID in the status the status cannot change.
     * When we don't have any principals return UNKNOWN, otherwise the existing status.
     * @param principals used to determine status change.
     * @param existing the current status.
     * @return the assigned AuthenticationStatus based on status current.
     */
    private static AuthenticationStatus status(final Collection<Principal> principals, final AuthenticationStatus existing) {
        // INVALID and NOT_AUTHORIZED are final. Any other status becomes UNKNOWN when no
        // principals were added, including PUBLIC and VALID.
        switch (existing) {
            case INVALID:
            case NOT_AUTHORIZED:
                // will not change to VALID.
                return existing;
            default:
                // without principals the result is UNKNOWN.
                return principals.isEmpty() ? AuthenticationStatus.UNKNOWN : existing;
        }
    }
    
    /**
     * Creates a new authentication result builder.
     */
    public static class Builder {

        /**
         * <p>Initializes a new builder.</p>
         *
         * <p>Principals after the first that are not party principals are added as roles.</p>
         *
         * @param principals can be null.
         */
        public Builder(final Iterable<Principal> principals) {
            this(AuthenticationStatus.VALID);
            // A null or empty iterable gives UNKNOWN. Because the status is set directly here, no
            // principals are added.
            if (NullOrEmpty.nullOrEmpty(principals)) {
                this.status = AuthenticationStatus.UNKNOWN;
            } else {
                int i = 0;
                for (Principal principal : principals) {
                    // PartyPrincipal instances keep their own party type. This includes later
                    // ones, so they are not turned into roles.
                    if (principal instanceof PartyPrincipal) {
                        add((PartyPrincipal) principal);
                    } else {
                        PartyPrincipal p = PartyPrincipals.instance()
                                                          .endUser(principal.getName())
                                                          .build();
                        // add first as user the rest change to ROLE
                        if (i != 0) {
                            p = p.modify()
                                 .partyType(PartyType.ROLE)
                                 .build();
                        }
                        add(p);
                    }
                    // The index counts every principal, including PartyPrincipal ones, so position
                    // is measured across the whole iterable.
                    i++;
                }
            }
        }

        /**
         * <p>Initializes a new builder with the given principal.</p>
         * @param principal not null
         */
        public Builder(final PartyPrincipal principal) {
            this(AuthenticationStatus.VALID);
            // A roles principal and a scopes principal are split into a plain identity followed by
            // separate role or scope principals. A principal that is both is treated only as a
            // roles principal.
            if (principal instanceof HasRolesPrincipal) {
                final PartyPrincipals parties = PartyPrincipals.instance();
                final PartyPrincipal identity = parties.builder(principal).build();
                add(identity);
                
                HasRolesPrincipal roles = (HasRolesPrincipal) principal;
                add(roles.roles());
            } else if (principal instanceof HasScopesPrincipal) {
                final PartyPrincipals parties = PartyPrincipals.instance();
                final PartyPrincipal identity = parties.builder(principal).build();
                add(identity);
                
                HasScopesPrincipal scopes = (HasScopesPrincipal) principal;
                addScopes(scopes.scopes());
            } else {
                add(principal);
            }
        }

        /**
         * <p>Returns a new result builder with the properties of the
         * given existing result.
         * @param existing not null.
         */
        Builder(final AuthenticationResult existing) {
            this(existing.principals);
            // The challenge is copied after the principals. The context is copied in full, and
            // later calls to context(...) can override entries.
            challenge(existing.challenge);
            this.context.putAll(existing.context());
        }

        /**
         * <p>Initializes a new builder.</p>
         * @param status not null.
         */
        Builder(final AuthenticationStatus status) {
            this.status = status;
            // LinkedHashMap keeps attributes in insertion order.
            this.context = new LinkedHashMap<>();
        }

        /**
         * <p>Adds the roles in the given argument to the result.</p>
         * @param roles not null.
         * @return not null.
         */
        public Builder add(final Iterable<String> roles) {
            for (final String role : roles) {
                add(PartyPrincipals.instance().role(role));
            }
            return this;
        }

        /**
         * <p>Adds the scopes in the given argument to the result.</p>
         * @param scopes not null.
         * @return not null.
         */
        public Builder addScopes(final Iterable<String> scopes) {
            for (final String scope : scopes) {
                add(PartyPrincipals.instance().scope(scope));
            }
            return this;
        }
        
        /**
         * <p>Adds the given principal to the result. The status of this
         * builder becomes {@link AuthenticationStatus#VALID} unless it is
         * already VALID or PUBLIC.</p>
         * @param principal principal to add. Can not be null.
         * @return not null.
         */
        public Builder add(final PartyPrincipal principal) {
            principals.add(principal);
            // Adding any principal promotes the status to VALID, even from INVALID or UNKNOWN.
            // Only VALID and PUBLIC are left as they are.
            final boolean updateStatus = AuthenticationStatus.VALID != status && AuthenticationStatus.PUBLIC != status;
            status = updateStatus ? AuthenticationStatus.VALID : status;
            return this;
        }

        public Builder add(final String... roles) {
            return add(Iterables.iterable(roles));
        }

        /**
         * <p>Constructs and returns an immutable instance based on the
         * data of this builder.</p>
         *
         * <p>If the status of this instance is INVALID or NOT_AUTHORIZED it is kept.
         * Otherwise, if no principal was added, the status will be UNKNOWN, else the
         * status property of this builder is used. Principals and context are only
         * kept for VALID and PUBLIC results.</p>
         */
        public AuthenticationResult build() {
            // The final status is resolved here rather than read from the field, so an empty
            // principal set still yields UNKNOWN.
            final AuthenticationStatus status = AuthenticationResult.status(principals, this.status);
            final boolean hasPrincipals = AuthenticationStatus.VALID == status || AuthenticationStatus.PUBLIC == status;
            // Principals and context are copied so that later use of the builder does not change
            // the result. They are dropped for any status other than VALID or PUBLIC.
            return new AuthenticationResult(status, challenge, hasPrincipals ? new ArrayList<>(this.principals) : Collections.emptyList(), hasPrincipals ? new LinkedHashMap<>(this.context) : Collections.emptyMap());
        }

        /**
         * <p>Sets the challenge associated with the authentication result being
         * constructed by this builder.</p>
         * @return not null.
         */
        public Builder challenge(AuthenticationChallenge challenge) {
            // A null challenge is normalised to NO_CHALLENGE, so challenge() on a result never
            // returns null.
            this.challenge = challenge == null ? Challenges.NO_CHALLENGE : challenge;
            return this;
        }

        /**
         * <p>Sets an attribute in the result context. The given value can be null
         * to remove the named property.</p>
         * @param name not null.
         * @param value The value for the property under the given name. Can be null.
         * @return not null.
         */
        public Builder context(final String name, final Object value) {
            if (value == null) {
                this.context.remove(name);
            } else {
                this.context.put(name, value);
            }
            return this;
        }

        public Builder identityDomain(final IdentityDomain identityDomain) {
            // The identity is always the first element. It is removed, rebuilt and put back at the
            // front, so the order of roles is kept.
            if (!principals.isEmpty()) {
                principals.addFirst(modifyIdentity()
                        .identityDomain(identityDomain)
                        .build());
            }
            return this;
        }

        /**
         * <p>Overrides the party type of the result principal. This has no 
         * effect when no principal has been added.</p>
         * @param partyType override the result partyType. Can be null.
         * @return not null.
         */
        public Builder partyType(final PartyType partyType) {
            if (!principals.isEmpty()) {
                principals.addFirst(modifyIdentity()
                        .partyType(partyType)
                        .build());
            }
            return this;
        }

        /**
         * Only ROLE principals with an exactly equal name are removed. The identity and scopes are
         * left alone.
         */
        public Builder remove(final Iterable<String> roles) {
            final Iterator<Principal> iter = principals.iterator();
            while (iter.hasNext()) {
                final Principal p = iter.next();
                if (p instanceof PartyPrincipal) {
                    final PartyPrincipal pp = (PartyPrincipal) p;
                    if (pp.partyType() == PartyType.ROLE) {
                        for (final String role : roles) {
                            if (pp.getName().equals(role)) {
                                iter.remove();
                                break;
                            }
                        }
                    }
                }
            }
            return this;
        }

        public Builder remove(final String... roles) {
            return remove(Iterables.iterable(roles));
        }

        /**
         * This removes the head of the deque. Callers must check that it is not empty and must
         * re-add the rebuilt principal.
         */
        private PartyPrincipal.Builder modifyIdentity() {
            final Principal existing = principals.removeFirst();
            final PartyPrincipal.Builder modified = AuthenticationResult.PRINCIPALS.builder(existing);
            return modified;
        }

        private AuthenticationChallenge challenge = Challenges.NO_CHALLENGE;
        private final Map<String, Object> context;
        /**
         * A deque gives cheap replacement of the identity at the front.
         */
        private final Deque<Principal> principals = new ArrayDeque<Principal>();
        private AuthenticationStatus status;

    }

    /**
     * PUBLIC is built during static initialisation. It depends on the anonymous principal and
     * starts out with the PUBLIC status, which add() keeps.
     */
    private static final PartyPrincipals PRINCIPALS = PartyPrincipals.instance();
    /**
     * <p>Shared public (anonymous) authentication result.</p>
     */
    private static final AuthenticationResult PUBLIC = new Builder(AuthenticationStatus.PUBLIC)
            .add(PartyPrincipals.anonymous())
            .build();

    private final AuthenticationChallenge challenge;
    private final Map<String, Object> context;
    private final Iterable<Principal> principals;
    private final AuthenticationStatus status;

}
