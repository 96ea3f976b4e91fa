package oracle.dbtools.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A path with its query string, whose fields can be removed. Fields keep their order and their
 * encoding.
 */
public final class QueryString {

    private final String path;
    private final List<String> fields;

    private QueryString(final String path, final List<String> fields) {
        this.path = path;
        this.fields = fields;
    }

    /**
     * @param text a path, optionally followed by {@code ?} and a query string
     * @return the parsed path and query string
     */
    public static QueryString parse(final String text) {
        // Only the first '?' splits the text; later ones belong to the query string.
        final int q = text.indexOf('?');
        final List<String> fields = new ArrayList<>();
        if (q < 0) {
            return new QueryString(text, fields);
        }
        for (final String field : text.substring(q + 1).split("&")) {
            // Drops empty fields, e.g. from "a=1&&b=2" or a trailing '&'.
            if (!field.isEmpty()) {
                fields.add(field);
            }
        }
        return new QueryString(text.substring(0, q), fields);
    }

    /**
     * @param name the name of a field
     * @return the same path and query string without any field of that name
     */
    public QueryString remove(final String name) {
        final List<String> kept = new ArrayList<>();
        for (final String field : fields) {
            final int eq = field.indexOf('=');
            // Names are compared decoded, so "a%62=1" is removed by "ab"; kept fields stay encoded
            // as given. A field with no '=' is all name.
            final String fieldName = URLEncoding.decode(eq < 0 ? field : field.substring(0, eq));
            if (!fieldName.equals(name)) {
                kept.add(field);
            }
        }
        return new QueryString(path, kept);
    }

    @Override
    public String toString() {
        // With no fields left no '?' is written, e.g. removing x from "/p?x=1" gives "/p".
        return fields.isEmpty() ? path : path + '?' + String.join("&", fields);
    }
}
