package oracle.dbtools.auth.scopes;

/**
 * Tells whether a principal was granted a scope.
 */
public interface ScopeResolver {
    /**
     * @param scope the scope name.
     * @return true when the principal was granted the scope.
     */
    boolean doesUserHaveScope(final String scope);
}
