package oracle.dbtools.rest.resource.modules;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.http.routes.PathToken;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.routes.URITemplatePattern;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The route patterns of the services of resource modules: a module's base path joined with a
 * template's pattern ({@code "/hr/"} and {@code "emp/:id"} give {@code "/hr/emp/:id"}; the pattern
 * {@code "."} stands for the base path itself). A pattern written with {@code {name}} placeholders
 * is a URI template.
 */
@Provides
@ApplicationScoped
public class ResourceModulePatterns {
    /** The syntax of the patterns of resource modules */
    private static final int PATTERN_SYNTAX = 1;
    /**
     * A placeholder name cannot contain "}" or "/", so each placeholder stays within one path
     * segment.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^}/]+)\\}");

    private final RoutePatterns routes;

    @Inject
    public ResourceModulePatterns(final RoutePatterns routes) {
        this.routes = routes;
    }

    /**
     * @param basePath the base path of a module, may be empty
     * @param pattern the pattern of a template
     * @return the route pattern of the template's service
     */
    public RoutePattern servicePattern(final String basePath, final String pattern) {
        return servicePattern(basePath, pattern, PATTERN_SYNTAX);
    }

    /**
     * @param basePath the base path of a module; when empty the pattern stays relative
     * @param pattern the pattern of a template
     * @param syntax the syntax version of the pattern; 1, the only one, is the route pattern
     *        syntax ({@code :name}, {@code :name?}, {@code :name*}, {@code *}) and URI templates
     * @return the route pattern of the template's service
     */
    public RoutePattern servicePattern(final String basePath, final String pattern, final int syntax) {
        if (syntax != PATTERN_SYNTAX) {
            throw new IllegalArgumentException("Unknown pattern syntax: " + syntax);
        }
        // "." and null both mean the base path itself, so the template adds nothing.
        final String template = ".".equals(pattern) || pattern == null ? "" : pattern;
        final String base = basePath == null ? "" : basePath;
        final String joined;
        if (base.isEmpty()) {
            joined = template;
        } else {
            // Base "/hr/" trims to "hr" and gives prefix "/hr/"; "emp/:id" then joins to
            // "/hr/emp/:id", one leading slash of the template being dropped to avoid "//". A base
            // of only slashes gives prefix "/" and a trimmed template, so "/emp/" becomes "/emp".
            final String prefix = trim(base).isEmpty() ? "/" : "/" + trim(base) + "/";
            joined = "/".equals(prefix) ? "/" + trim(template) : prefix + (template.startsWith("/") ? template.substring(1) : template);
        }
        // Any {name} placeholder makes a URI template; otherwise the route pattern syntax applies.
        return PLACEHOLDER.matcher(joined).find() ? new TemplatePattern(joined) : routes.pattern(joined);
    }

    private static String trim(final String path) {
        int start = 0;
        int end = path.length();
        while (start < end && path.charAt(start) == '/') {
            start++;
        }
        while (end > start && path.charAt(end - 1) == '/') {
            end--;
        }
        return path.substring(start, end);
    }

    /**
     * A URI template: each {@code {name}} placeholder matches one path segment.
     */
    private static final class TemplatePattern implements URITemplatePattern {
        private final String source;
        private final Pattern regex;
        private final List<String> names = new ArrayList<>();

        TemplatePattern(final String source) {
            this.source = source;
            final StringBuilder b = new StringBuilder("/*");
            final Matcher m = PLACEHOLDER.matcher(source);
            int last = 0;
            while (m.find()) {
                final String literal = source.substring(last, m.start());
                b.append(Pattern.quote(last == 0 ? literal.replaceAll("^/+", "") : literal)).append("([^/]+)");
                names.add(m.group(1));
                last = m.end();
            }
            b.append(Pattern.quote(source.substring(last))).append("/?");
            this.regex = Pattern.compile(b.toString());
        }

        @Override
        public Iterable<PathToken> tokens() {
            return List.of(PathToken.literal(source));
        }

        @Override
        public Map<String, String> match(final CharSequence path) {
            final Matcher m = regex.matcher(path == null ? "" : path);
            if (!m.matches()) {
                return null;
            }
            final Map<String, String> parameters = new LinkedHashMap<>();
            for (int i = 0; i < names.size(); i++) {
                // The quoted literals add no groups, so group i + 1 is the i-th placeholder.
                parameters.put(names.get(i), m.group(i + 1));
            }
            return parameters;
        }

        @Override
        public String toString() {
            return source;
        }
    }
}
