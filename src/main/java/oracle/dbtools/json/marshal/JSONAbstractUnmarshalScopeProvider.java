package oracle.dbtools.json.marshal;

import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * Base of unmarshalling event handlers that take their scope from an enclosing
 * {@link JSONUnmarshalScopeProvider} (with none, every token lies at the top level), and pass it on
 * as scope provider of the handlers they forward to.
 */
public abstract class JSONAbstractUnmarshalScopeProvider implements JSONUnmarshalScopeProvider, JSONUnmarshalEventHandler {

    /**
     * Null means there is no enclosing scope.
     */
    private final JSONUnmarshalScopeProvider scopeProvider;

    /**
     * @param scopeProvider the enclosing scope provider, or null
     */
    protected JSONAbstractUnmarshalScopeProvider(final JSONUnmarshalScopeProvider scopeProvider) {
        this.scopeProvider = scopeProvider;
    }

    @Override
    public JSONToken getScopeToken() {
        // Defers to the enclosing provider; with none, the token lies at the top level and this
        // returns null.
        return scopeProvider == null ? null : scopeProvider.getScopeToken();
    }

    @Override
    public JSONToken.Type getScopeTokenType() {
        final JSONToken token = getScopeToken();
        // Null at the top level, where there is no scope token.
        return token == null ? null : token.type();
    }
}
