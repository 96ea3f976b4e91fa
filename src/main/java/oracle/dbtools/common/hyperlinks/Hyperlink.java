package oracle.dbtools.common.hyperlinks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.util.Template;

/**
 * A link to a resource: its address, which may be a template holding {@code {name}} parameters,
 * and the HTTP method to request it with.
 */
public final class Hyperlink {

    private final String href;
    private final boolean templated;
    private final String method;

    /**
     * @param href      the address, or a template of it
     * @param templated true when {@code href} is a template
     * @param method    the HTTP method; null means GET
     */
    public Hyperlink(final String href, final boolean templated, final String method) {
        this.href = href;
        this.templated = templated;
        // A null method becomes GET, so method() and toString never give null.
        this.method = method == null ? "GET" : method;
    }

    /**
     * @return the address, or its template
     */
    public String href() {
        return href;
    }

    /**
     * @return true when the address is a template whose parameters still need values
     */
    public boolean templated() {
        return templated;
    }

    /**
     * @return the HTTP method
     */
    public String method() {
        return method;
    }

    /**
     * @param name  a parameter name
     * @param value its value, put in as given (the caller encodes it as the URI needs)
     * @return the link with the parameter replaced
     */
    public Hyperlink encode(final String name, final String value) {
        return expand(name, value);
    }

    /**
     * @param values parameter values by name, put in as given
     * @return the link with the parameters replaced
     */
    public Hyperlink encode(final Map<String, String> values) {
        // The map is flattened into name, value, name, value, the order expand takes.
        final List<String> pairs = new ArrayList<>();
        for (final Map.Entry<String, String> value : values.entrySet()) {
            pairs.add(value.getKey());
            pairs.add(value.getValue());
        }
        return expand(pairs.toArray(new String[0]));
    }

    private Hyperlink expand(final String... namesAndValues) {
        // A link that is not a template is returned unchanged and the values are ignored.
        if (!templated) {
            return this;
        }
        final String expanded = new Template(href).encode(namesAndValues);
        // templated is worked out again from the result: it stays true while any parameter is
        // left, so a link can be filled in over several calls.
        return new Hyperlink(expanded, !new Template(expanded).parameters().isEmpty(), method);
    }

    @Override
    public String toString() {
        return method + " " + href;
    }
}
