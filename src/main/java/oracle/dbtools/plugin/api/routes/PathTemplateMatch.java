package oracle.dbtools.plugin.api.routes;

import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * The route template a request was dispatched through, and the parameter values its path gave.
 */
public interface PathTemplateMatch {
    /**
     * @return the name of the template, or null when unnamed
     */
    String name();

    /**
     * @return the template text, e.g. {@code /emp/:id}
     */
    String pattern();

    /**
     * @return the parameter values, decoded
     */
    MultiMap<String, String> parameters();

    /**
     * @param decode whether %-escapes in the values are decoded
     * @return the parameter values
     */
    MultiMap<String, String> parameters(boolean decode);
}
