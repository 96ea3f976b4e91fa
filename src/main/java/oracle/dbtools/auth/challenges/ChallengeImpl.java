package oracle.dbtools.auth.challenges;

import java.util.Map;

import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * An immutable challenge; {@link #toString()} gives the {@code WWW-Authenticate} header value,
 * for example {@code Bearer realm="x", error="invalid_token"}.
 */
final class ChallengeImpl implements AuthenticationChallenge {
    private final String scheme;
    private final Map<String, String> parameters;

    ChallengeImpl(final String scheme, final Map<String, String> parameters) {
        this.scheme = scheme;
        this.parameters = parameters;
    }

    @Override
    public boolean equals(final Object obj) {
        // Equality is by the rendered header text, so the same parameters in a different map order
        // are unequal.
        if (!(obj instanceof ChallengeImpl)) {
            return false;
        }
        return toString().equals(obj.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String scheme() {
        return scheme;
    }

    @Override
    public String toString() {
        // A null scheme renders as an empty one.
        final StringBuilder b = new StringBuilder(scheme == null ? "" : scheme);
        // The first parameter follows a space and later ones a comma: Bearer realm="x",
        // error="invalid_token".
        String separator = " ";
        for (final Map.Entry<String, String> parameter : parameters.entrySet()) {
            b.append(separator).append(parameter.getKey()).append("=\"");
            // quoted-string: a quote or backslash in the value is escaped with a backslash
            b.append(parameter.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            separator = ", ";
        }
        return b.toString();
    }
}
