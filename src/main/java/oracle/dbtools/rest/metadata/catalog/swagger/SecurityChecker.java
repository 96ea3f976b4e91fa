package oracle.dbtools.rest.metadata.catalog.swagger;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Module;

/**
 * Tells which modules and templates of an OpenAPI document a privilege protects, from the row of
 * the module's metadata: {@code module_directly_protected} ({@code '1'} when a privilege names
 * the module) and {@code patterns}, a cursor of the privilege mapping patterns (a pattern ending
 * in {@code *} protects the paths that start with the rest of it, any other the path itself).
 */
@Provides
public class SecurityChecker {

    /**
     * @param module a module
     * @param rs the current row of its metadata
     * @return true when a privilege protects the whole module
     * @throws SQLException if the row cannot be read
     */
    public boolean isModuleProtected(final Module module, final ResultSet rs) throws SQLException {
        // Any other value, including null, counts as not directly protected. Template mappings are
        // checked separately.
        return "1".equals(rs.getString("module_directly_protected"));
    }

    /**
     * @param template a template of the module
     * @param module the module
     * @param rs the current row of the module's metadata
     * @return true when a privilege mapping protects the template's path
     * @throws SQLException if the row cannot be read
     */
    public boolean isTemplateProtected(final Template template, final Module module, final ResultSet rs)
            throws SQLException {
        final String path = path(module.prefix, template.uriTemplate);
        // The patterns column is read as a nested cursor and is closed on leaving the block,
        // including on the early return. A null cursor gives false.
        try (ResultSet patterns = (ResultSet) rs.getObject("patterns")) {
            while (patterns != null && patterns.next()) {
                final String pattern = patterns.getString("pattern");
                if (pattern == null) {
                    continue;
                }
                if (pattern.endsWith("*") ? path.startsWith(pattern.substring(0, pattern.length() - 1))
                        : path.equals(pattern)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String path(final String prefix, final String template) {
        final String base = prefix == null ? "/" : (prefix.startsWith("/") ? prefix : "/" + prefix);
        final String tail = template == null ? "" : (template.startsWith("/") ? template.substring(1) : template);
        // For example, prefix hr and template /emp/:id give /hr/emp/:id, and a null prefix gives /
        // followed by the template.
        return (base.endsWith("/") ? base : base + "/") + tail;
    }
}
