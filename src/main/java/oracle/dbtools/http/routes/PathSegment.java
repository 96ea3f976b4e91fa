package oracle.dbtools.http.routes;

import oracle.dbtools.http.routes.RoutePattern.ParameterModifier;

/**
 * The shape of one path segment in the route tree: a literal text, or one of the wildcard kinds
 * whose shared instances are the constants of {@link PathTokenPattern}. Parameters are not told
 * apart by name, so {@code /emp/:id} and {@code /emp/:empno} have the same shape.
 */
final class PathSegment implements Comparable<PathSegment> {
    /**
     * Kinds in tree order: literals sort before the wildcards.
     */
    enum Kind {
        /**
         * Declaration order is the order compareTo uses and the order
         * PathTokenPattern.compareSpecificity uses, so reordering these changes which route wins.
         */
        LITERAL, PARAMETER, OPTIONAL_PARAMETER, EAGER_PARAMETER, GLOB
    }

    private final Kind kind;
    private final String text;

    PathSegment(final Kind kind, final String text) {
        this.kind = kind;
        this.text = text;
    }

    /**
     * The segment shape of a token; a separator has none.
     * @param token pattern or path token
     * @return the segment, or {@code null} for a separator
     */
    static PathSegment from(final PathToken token) {
        switch (token.type()) {
        case LITERAL:
            return new PathSegment(Kind.LITERAL, token.toString());
        case GLOB:
            return PathTokenPattern.GLOB_PATH_SEGMENT;
        case PARAMETER:
        // A compound segment such as :a,:b has the same shape as a single parameter.
        case COMPOUND_PARAMETER:
            if (token.modifier() == ParameterModifier.OPTIONAL) {
                return PathTokenPattern.OPTIONAL_URI_PARAMETER_PATH_SEGMENT;
            }
            if (token.modifier() == ParameterModifier.EAGER) {
                return PathTokenPattern.EAGER_URI_PARAMETER_PATH_SEGMENT;
            }
            return PathTokenPattern.URI_PARAMETER_PATH_SEGMENT;
        // Separators have no shape.
        default:
            return null;
        }
    }

    Kind kind() {
        return kind;
    }

    @Override
    public int compareTo(final PathSegment o) {
        int diff = kind.compareTo(o.kind);
        // Wildcards of one kind are equal whatever their text; only literals compare by text,
        // case-sensitively.
        if (diff == 0 && kind == Kind.LITERAL) {
            diff = text.compareTo(o.text);
        }
        return diff;
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof PathSegment && compareTo((PathSegment) obj) == 0;
    }

    @Override
    public int hashCode() {
        // Kept consistent with compareTo: wildcard text is null and is never hashed.
        return kind == Kind.LITERAL ? text.hashCode() : kind.hashCode();
    }

    @Override
    public String toString() {
        switch (kind) {
        case LITERAL:
            return text;
        case PARAMETER:
            return ":";
        case OPTIONAL_PARAMETER:
            return ":?";
        case EAGER_PARAMETER:
            return ":*";
        default:
            return "*";
        }
    }
}
