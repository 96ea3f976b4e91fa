package oracle.dbtools.common.headers;

import java.util.Locale;
import java.util.Set;

/**
 * The response headers that an application may not set, because they concern only one connection
 * (the hop-by-hop headers of RFC 9110), which the server itself manages.
 */
public final class IgnoredResponseHeaders {

    private static final IgnoredResponseHeaders INSTANCE = new IgnoredResponseHeaders();

    /**
     * Names must be listed in lower case, since isIgnored lower-cases before looking up.
     */
    private static final Set<String> IGNORED = Set.of("connection", "keep-alive", "proxy-connection",
            "transfer-encoding", "te", "trailer", "upgrade");

    private IgnoredResponseHeaders() {
    }

    /**
     * @return the shared instance
     */
    public static IgnoredResponseHeaders getInstance() {
        return INSTANCE;
    }

    /**
     * @param name a header name
     * @return true when the header is ignored
     */
    public boolean isIgnored(final String name) {
        // Lower-cases in the root locale so the match does not depend on the default locale; a
        // null name is never ignored.
        return name != null && IGNORED.contains(name.toLowerCase(Locale.ROOT));
    }
}
