/*
 * Wraps a tenant's text in a private class whose equality, hash code and string form all come from
 * that text alone, so equal texts give equal identifiers.
 */
package oracle.dbtools.common.identifiers;

import java.util.Objects;

/**
 * Make {@link TenantIdentifier}s.
 */
public final class TenantIdentifiers {

    private TenantIdentifiers() {
    }

    /**
     * @param text the text of the identifier
     * @return the tenant identifier
     */
    public static TenantIdentifier valueOf(final String text) {
        // A null text fails here at once, so equals and hashCode never meet a null.
        return new Tenant(Objects.requireNonNull(text));
    }

    private static final class Tenant implements TenantIdentifier {
        private final String text;

        Tenant(final String text) {
            this.text = text;
        }

        @Override
        public boolean equals(final Object obj) {
            // Only identifiers made here can be equal; another class with the same text is not.
            return obj instanceof Tenant && text.equals(((Tenant) obj).text);
        }

        @Override
        public int hashCode() {
            return text.hashCode();
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
