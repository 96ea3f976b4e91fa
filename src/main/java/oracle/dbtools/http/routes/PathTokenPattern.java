package oracle.dbtools.http.routes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.http.routes.RoutePattern.ParameterModifier;

/**
 * A route pattern made of path tokens: literal segments, {@code :name} parameters,
 * {@code :name?} optional and {@code :name*} eager parameters, and {@code *} globs. Leading,
 * trailing and repeated slashes are not significant, as in the route tree.
 */
public final class PathTokenPattern implements RoutePattern {
    /** Shape of a {@code :name} segment */
    static final PathSegment URI_PARAMETER_PATH_SEGMENT = new PathSegment(PathSegment.Kind.PARAMETER, null);
    /** Shape of a {@code :name*} segment */
    static final PathSegment EAGER_URI_PARAMETER_PATH_SEGMENT = new PathSegment(PathSegment.Kind.EAGER_PARAMETER, null);
    /** Shape of a {@code :name?} segment */
    static final PathSegment OPTIONAL_URI_PARAMETER_PATH_SEGMENT = new PathSegment(PathSegment.Kind.OPTIONAL_PARAMETER, null);
    /** Shape of a {@code *} segment */
    static final PathSegment GLOB_PATH_SEGMENT = new PathSegment(PathSegment.Kind.GLOB, null);

    /** Value of a glob in the parameters returned by {@link #match(CharSequence)} */
    public static final String GLOB_PARAMETER = "*";

    private final String source;
    private final List<PathToken> tokens;

    private PathTokenPattern(final String source, final List<PathToken> tokens) {
        this.source = source;
        this.tokens = tokens;
    }

    /**
     * Parses a pattern, e.g. {@code /metadata-catalog/:path*}.
     * @param pattern the pattern text
     * @return the parsed pattern
     */
    static PathTokenPattern parse(final String pattern) {
        List<PathToken> tokens = new ArrayList<>();
        int start = 0;
        // Runs one past the end so the last segment is flushed. Each '/' yields a separator and
        // empty segments are dropped, e.g. "/emp//:id" gives /, emp, /, /, :id.
        for (int i = 0; i <= pattern.length(); ++i) {
            if (i == pattern.length() || pattern.charAt(i) == '/') {
                if (i > start) {
                    tokens.add(PathToken.parse(pattern.substring(start, i)));
                }
                if (i < pattern.length()) {
                    tokens.add(PathToken.separator());
                }
                start = i + 1;
            }
        }
        return new PathTokenPattern(pattern, Collections.unmodifiableList(tokens));
    }

    @Override
    public Iterable<PathToken> tokens() {
        return tokens;
    }

    /**
     * The segment shapes of the pattern, separators left out.
     */
    List<PathSegment> segments() {
        // A fresh list on each call; lists of the same shapes are equal, which RoutePatternSet
        // relies on for its map keys.
        List<PathSegment> segments = new ArrayList<>();
        for (PathToken token : tokens) {
            PathSegment segment = PathSegment.from(token);
            if (segment != null) {
                segments.add(segment);
            }
        }
        return segments;
    }

    @Override
    public Map<String, String> match(final CharSequence path) {
        // A null path is matched as the empty path, which only a pattern of separators and
        // optional parameters accepts.
        String text = path == null ? "" : path.toString();
        // start offsets of the non-empty segments of the path
        List<int[]> segments = new ArrayList<>();
        int start = -1;
        for (int i = 0; i <= text.length(); ++i) {
            if (i == text.length() || text.charAt(i) == '/') {
                if (start >= 0) {
                    // Half-open offsets, e.g. "/emp/7/" gives {1,4} and {5,6}.
                    segments.add(new int[] { start, i });
                    start = -1;
                }
            } else if (start < 0) {
                start = i;
            }
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        int index = 0;
        for (PathToken token : tokens) {
            if (token.type() == PathToken.Type.SEPARATOR) {
                continue;
            }
            boolean eager = token.type() == PathToken.Type.GLOB || token.modifier() == ParameterModifier.EAGER;
            // Eager parameters and globs need at least one segment, so /files/:path* does not
            // match /files.
            if (index >= segments.size()) {
                // only an optional parameter may be absent
                if (token.modifier() == ParameterModifier.OPTIONAL) {
                    continue;
                }
                return null;
            }
            int[] segment = segments.get(index);
            // Tokens after an eager parameter or glob are never looked at.
            if (eager) {
                // the rest of the path, inner and trailing slashes kept
                String rest = text.substring(segment[0]);
                // With /files/:path*, the path "/files/a/b/" gives path = "a/b/".
                parameters.put(token.type() == PathToken.Type.GLOB ? GLOB_PARAMETER : token.name(), rest);
                return parameters;
            }
            String value = text.substring(segment[0], segment[1]);
            switch (token.type()) {
            case LITERAL:
                // Case-sensitive comparison with the segment text as given.
                if (!token.toString().equals(value)) {
                    return null;
                }
                break;
            case PARAMETER:
                // A present optional parameter takes this branch too; a repeated name keeps the
                // last value.
                parameters.put(token.name(), value);
                break;
            default:
                // Limit -1 keeps empty values, so "1,,3" gives three values; their count must
                // equal the number of names.
                String[] values = value.split(",", -1);
                List<String> names = new ArrayList<>();
                token.names().forEach(names::add);
                if (values.length != names.size()) {
                    return null;
                }
                for (int i = 0; i < values.length; ++i) {
                    parameters.put(names.get(i), values[i]);
                }
            }
            ++index;
        }
        // Every path segment must be consumed, so /emp/:id does not match /emp/7/x.
        return index == segments.size() ? parameters : null;
    }

    /**
     * Orders patterns from the most to the least specific: position by position a literal beats
     * a parameter, which beats an optional parameter, which beats an eager parameter or glob.
     */
    int compareSpecificity(final PathTokenPattern other) {
        // Negative when this pattern is more specific. Literal texts and parameter names are not
        // compared, so /a/b against /a/c gives 0.
        List<PathSegment> mine = segments();
        List<PathSegment> theirs = other.segments();
        for (int i = 0; i < Math.min(mine.size(), theirs.size()); ++i) {
            int diff = mine.get(i).kind().compareTo(theirs.get(i).kind());
            if (diff != 0) {
                return diff;
            }
        }
        // On a tie the longer pattern is more specific: 3 segments against 2 gives -1.
        return theirs.size() - mine.size();
    }

    @Override
    public boolean equals(final Object obj) {
        // Separators count, so "/emp" and "emp/" are unequal keys although they match the same
        // paths.
        return obj instanceof PathTokenPattern && tokens.equals(((PathTokenPattern) obj).tokens);
    }

    @Override
    public int hashCode() {
        return tokens.hashCode();
    }

    @Override
    public String toString() {
        return source;
    }
}
