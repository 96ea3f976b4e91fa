package oracle.dbtools.http.servlet;

import oracle.dbtools.common.immutables.ImmutableMultiMap;

/**
 * A request whose query and form parameters are known.
 */
public interface RequestParameters {
    /**
     * @return the parameters, query parameters before form ones
     */
    ImmutableMultiMap<String, String> parameters();
}
