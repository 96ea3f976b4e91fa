package oracle.dbtools.auth.domain;

import java.io.Serializable;
import java.util.Objects;

/**
 * The identity domain that principals are authenticated in. A request mapped to a schema bound
 * to an identity domain accepts only principals of that domain.
 */
public final class IdentityDomain implements Serializable {

    private IdentityDomain(final String name, final String service) {
        this.name = name;
        this.service = service;
    }

    /**
     * @return the value standing for no identity domain.
     */
    public static IdentityDomain none() {
        return NONE;
    }

    /**
     * @param name the name of the identity domain, null for none.
     * @param service the identity service of the domain, can be null.
     * @return the identity domain.
     */
    public static IdentityDomain identityDomain(final String name, final String service) {
        // A null name always yields the NONE singleton and drops any service, so "no domain" has a
        // single value.
        return name == null ? NONE : new IdentityDomain(name, service);
    }

    /**
     * @return true unless this is {@link #none()}.
     */
    public boolean hasIdentityDomain() {
        return name != null;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IdentityDomain)) {
            return false;
        }
        final IdentityDomain other = (IdentityDomain) obj;
        // Both fields are compared, so the same name with a different service is a different
        // domain.
        return Objects.equals(name, other.name) && Objects.equals(service, other.service);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, service);
    }

    @Override
    public String toString() {
        // Example: name "sales" with service "svc" prints "sales@svc", name "sales" alone prints
        // "sales", and none prints "null".
        return service == null ? String.valueOf(name) : name + "@" + service;
    }

    private final String name;
    private final String service;

    /**
     * equals compares fields rather than identity, so a deserialized copy of NONE still equals
     * none().
     */
    private static final IdentityDomain NONE = new IdentityDomain(null, null);
    private static final long serialVersionUID = 1L;
}
