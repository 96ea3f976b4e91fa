package oracle.dbtools.rest.resource.jdbc;

import java.util.Map;

/**
 * The values of the parameters a statement gave back, by alias.
 */
public interface ParameterResult {
    /**
     * @return the values by alias
     */
    Map<String, Object> parameters();
}
