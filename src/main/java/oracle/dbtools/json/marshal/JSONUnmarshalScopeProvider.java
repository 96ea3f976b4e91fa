package oracle.dbtools.json.marshal;

import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * Tells where in a JSON text the current token lies: the token that opened its scope, e.g. the
 * name of the property whose value it is.
 */
public interface JSONUnmarshalScopeProvider {

    /**
     * @return the token that opened the current scope, or null at the top level
     */
    JSONToken getScopeToken();

    /**
     * @return the type of {@link #getScopeToken()}, or null at the top level
     */
    JSONToken.Type getScopeTokenType();
}
