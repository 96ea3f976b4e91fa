package oracle.dbtools.common.uri;

/**
 * Normalizes servlet context paths.
 */
public final class ContextPaths {

    private static final ContextPaths INSTANCE = new ContextPaths();

    private ContextPaths() {
    }

    /**
     * @return the shared instance
     */
    public static ContextPaths instance() {
        return INSTANCE;
    }

    /**
     * @param path a context path, e.g. {@code ords}, {@code /ords/} or {@code /}
     * @return the path in the servlet form: empty for the root, else starting with a slash and not
     *         ending with one (e.g. {@code /ords})
     */
    public String contextPath(final String path) {
        // A null path is treated like an empty one, which is the root.
        String normalized = path == null ? "" : path.trim();
        // Every trailing slash is stripped, so "/" and "//" both become empty and "/ords//"
        // becomes "/ords".
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        // Checked after stripping so the root stays empty rather than turning into "/".
        if (!normalized.isEmpty() && !normalized.startsWith("/")) {
            normalized = "/" + normalized;
        }
        return normalized;
    }
}
