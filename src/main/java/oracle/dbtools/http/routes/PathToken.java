package oracle.dbtools.http.routes;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import oracle.dbtools.http.routes.RoutePattern.ParameterModifier;

/**
 * One token of a route pattern or of a request path: a literal segment, a separator, a parameter,
 * a compound parameter (several parameters in one segment, e.g. {@code :a,:b}) or a glob.
 */
public final class PathToken {
    /**
     * Kinds of tokens
     */
    public enum Type {
        LITERAL, SEPARATOR, PARAMETER, COMPOUND_PARAMETER, GLOB
    }

    private final Type type;
    private final String text;
    private final List<String> names;
    private final ParameterModifier modifier;

    private PathToken(final Type type, final String text, final List<String> names, final ParameterModifier modifier) {
        this.type = type;
        this.text = text;
        this.names = names;
        this.modifier = modifier;
    }

    /**
     * A literal segment
     * @param text segment text
     * @return the token
     */
    public static PathToken literal(final String text) {
        return new PathToken(Type.LITERAL, text, Collections.<String>emptyList(), null);
    }

    static PathToken separator() {
        return SEPARATOR;
    }

    static PathToken parameter(final String name, final ParameterModifier modifier) {
        return new PathToken(Type.PARAMETER, null, Collections.singletonList(name), modifier);
    }

    static PathToken compound(final List<String> names, final ParameterModifier modifier) {
        return new PathToken(Type.COMPOUND_PARAMETER, null, names, modifier);
    }

    /**
     * The kind of token
     * @return the type
     */
    public Type type() {
        return type;
    }

    /**
     * Name of a parameter token, or the first name of a compound one; null for other tokens.
     * @return the parameter name
     */
    public String name() {
        // Literal, separator and glob tokens have no names, so this gives null for them.
        return names.isEmpty() ? null : names.get(0);
    }

    /**
     * Names of the parameters of a compound token, in order.
     * @return the parameter names
     */
    public Iterable<String> names() {
        return names;
    }

    /**
     * Modifier of a parameter token; null for other tokens.
     * @return the modifier
     */
    public ParameterModifier modifier() {
        return modifier;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PathToken)) {
            return false;
        }
        PathToken other = (PathToken) obj;
        // Literal text and parameter names compare case-sensitively, so :id and :empno are
        // different tokens though they share a PathSegment shape.
        return type == other.type && Objects.equals(text, other.text) && names.equals(other.names)
                && modifier == other.modifier;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, text, names, modifier);
    }

    /**
     * The token as written in a pattern, e.g. {@code emp}, {@code /}, {@code :id?} or {@code *}.
     */
    @Override
    public String toString() {
        switch (type) {
        case LITERAL:
            return text;
        case SEPARATOR:
            return "/";
        case GLOB:
            return "*";
        default:
            // Parameter and compound tokens, e.g. names a and b with EAGER give ":a,:b*".
            StringBuilder b = new StringBuilder();
            for (String name : names) {
                if (b.length() > 0) {
                    b.append(',');
                }
                b.append(':').append(name);
            }
            if (modifier == ParameterModifier.OPTIONAL) {
                b.append('?');
            } else if (modifier == ParameterModifier.EAGER) {
                b.append('*');
            }
            return b.toString();
        }
    }

    /**
     * Parses one segment of a pattern.
     */
    static PathToken parse(final String segment) {
        // Only a bare * is the shared glob token; other text containing * is a literal or an eager
        // parameter.
        if ("*".equals(segment)) {
            return GLOB;
        }
        // A lone ":" has no name and is taken as a literal, as is any segment not starting with
        // ':'.
        if (!segment.startsWith(":") || segment.length() < 2) {
            return literal(segment);
        }
        String body = segment;
        ParameterModifier modifier = ParameterModifier.NONE;
        // Only one trailing modifier is stripped, e.g. ":id?" gives parameter id with OPTIONAL.
        if (body.endsWith("?")) {
            modifier = ParameterModifier.OPTIONAL;
            body = body.substring(0, body.length() - 1);
        } else if (body.endsWith("*")) {
            modifier = ParameterModifier.EAGER;
            body = body.substring(0, body.length() - 1);
        }
        String[] parts = body.split(",");
        if (parts.length == 1) {
            return parameter(body.substring(1), modifier);
        }
        String[] names = new String[parts.length];
        for (int i = 0; i < parts.length; ++i) {
            // Only the first part must start with ':'; ":a,b" and ":a,:b" both give names a and b.
            names[i] = parts[i].startsWith(":") ? parts[i].substring(1) : parts[i];
        }
        return compound(Arrays.asList(names), modifier);
    }

    /**
     * Shared instances; equals compares fields, so a token need not be one of these to equal them.
     */
    private static final PathToken SEPARATOR = new PathToken(Type.SEPARATOR, "/", Collections.<String>emptyList(), null);
    private static final PathToken GLOB = new PathToken(Type.GLOB, "*", Collections.<String>emptyList(), null);
}
