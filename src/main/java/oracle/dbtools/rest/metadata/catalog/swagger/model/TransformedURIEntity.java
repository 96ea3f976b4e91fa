package oracle.dbtools.rest.metadata.catalog.swagger.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A route pattern turned into OpenAPI paths: the paths (an optional parameter gives a path with
 * and one without it) and their parameters.
 */
public class TransformedURIEntity {
    private final List<SwaggerURIParameter> parameters = new ArrayList<>();
    private final List<String> uris = new ArrayList<>();

    /**
     * The getters return the lists themselves, not copies, so callers fill and read them in place.
     */
    public List<SwaggerURIParameter> getParameters() {
        return parameters;
    }

    public List<String> getURIs() {
        return uris;
    }
}
