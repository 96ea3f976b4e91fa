package oracle.dbtools.rest.metadata.catalog.swagger;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.rest.metadata.catalog.swagger.model.Handler;

/**
 * A URI template of a module in an OpenAPI document, with its handlers.
 */
public class Template {
    public String uriTemplate;
    public int priority;
    public String etagType;
    public String etagQuery;
    public String comments;
    public boolean isProtected;
    public List<Handler> handlers = new ArrayList<>();

    /**
     * @return a copy whose handlers and their parameters can be changed without changing this
     *         template's
     */
    public Template deepCopy() {
        final Template copy = new Template();
        copy.uriTemplate = uriTemplate;
        copy.priority = priority;
        copy.etagType = etagType;
        copy.etagQuery = etagQuery;
        copy.comments = comments;
        copy.isProtected = isProtected;
        // Handlers are copied one by one, so adding to or removing from the copy's list or
        // parameter maps leaves this template unchanged.
        for (final Handler handler : handlers) {
            copy.handlers.add(handler.deepCopy());
        }
        return copy;
    }
}
