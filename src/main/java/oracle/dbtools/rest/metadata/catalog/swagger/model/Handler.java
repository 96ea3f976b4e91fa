package oracle.dbtools.rest.metadata.catalog.swagger.model;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A handler of a template in an OpenAPI document: the operation of one method.
 */
public class Handler {
    public BigDecimal id;
    public String method;
    /** The media types of the bodies it takes, comma separated */
    public String mimesAllowed;
    public String comments;
    public String sourceType;
    public String source;
    /** Its parameters, by bind name */
    public Map<String, Parameter> parameters = new LinkedHashMap<>();

    /**
     * @return a copy whose parameters can be changed without changing this handler's
     */
    public Handler deepCopy() {
        final Handler copy = new Handler();
        copy.id = id;
        copy.method = method;
        copy.mimesAllowed = mimesAllowed;
        copy.comments = comments;
        copy.sourceType = sourceType;
        copy.source = source;
        // Only the map is new. The Parameter objects are shared, so a change to a parameter's
        // fields shows in both handlers.
        copy.parameters = new LinkedHashMap<>(parameters);
        return copy;
    }
}
