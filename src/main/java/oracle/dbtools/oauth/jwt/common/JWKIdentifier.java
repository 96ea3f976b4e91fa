package oracle.dbtools.oauth.jwt.common;

import java.util.Objects;

/**
 * Names a key of a JWK set, as the "x5t" (certificate thumbprint) and "kid" (key id) of the key
 * or of a token header; either may be null.
 */
public class JWKIdentifier {
    private final String x5t;
    private final String kid;

    public JWKIdentifier(final String x5t, final String kid) {
        this.x5t = x5t;
        this.kid = kid;
    }

    public boolean hasX5T() {
        // An empty x5t counts as absent here, but equals still tells an empty x5t from a null one.
        return x5t != null && !x5t.isEmpty();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof JWKIdentifier)) {
            return false;
        }
        final JWKIdentifier other = (JWKIdentifier) obj;
        // Both parts must match, and null only matches null. An identifier with only a kid does
        // not equal a key that has both.
        return Objects.equals(x5t, other.x5t) && Objects.equals(kid, other.kid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(x5t, kid);
    }

    @Override
    public String toString() {
        return "JWKIdentifier[x5t=" + x5t + ", kid=" + kid + "]";
    }
}
