package oracle.dbtools.rest.metadata.catalog.swagger.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.rest.metadata.catalog.swagger.Template;

/**
 * A module, or a REST enabled object, as an OpenAPI document describes it.
 */
public class Module {
    public String name;
    /** The base path */
    public String prefix;
    public String comments;
    public String status;
    /** The JSON schema of a duality view, empty otherwise */
    public String jsonSchema = "";
    /** TABLE, VIEW... for a REST enabled table or view, empty otherwise */
    public String autoRESTObjectType = "";
    public boolean isProtected;
    public boolean isAutoREST;
    public boolean isExecute;
    public boolean isDuality;
    private Map<String, Template> templates = new LinkedHashMap<>();
    private final List<Parameter> primaryKeys = new ArrayList<>();
    private String payloadPrefix;

    /**
     * @return the templates, by URI template
     */
    public Map<String, Template> getTemplates() {
        return templates;
    }

    public void setTemplates(final Map<String, Template> templates) {
        this.templates = templates;
    }

    /**
     * @return the primary key columns of a REST enabled object
     */
    public List<Parameter> getPrimaryKeys() {
        return primaryKeys;
    }

    public boolean hasPrimaryKeys() {
        return !primaryKeys.isEmpty();
    }

    /**
     * @return the text the names of the payload definitions start with
     */
    public String getPayloadPrefix() {
        return payloadPrefix;
    }

    /**
     * @param payloadPrefix the module's base path, which gives the prefix as a name that an OpenAPI
     *            component may take: without its outer slashes, in upper case, any character
     *            other than letters, digits, '.', '-' and '_' as '_' ({@code /emp/} gives
     *            {@code EMP})
     */
    public void setPayloadPrefix(final String payloadPrefix) {
        this.payloadPrefix = payloadPrefix.replaceAll("^/+|/+$", "").replaceAll("[^A-Za-z0-9._-]", "_")
                .toUpperCase(Locale.ROOT);
    }
}
