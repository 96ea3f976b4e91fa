/*
 * Stand-in for the Oracle JDBC driver's EndUserSecurityContext: the pair of tokens (application token
 * and end-user token) that a connection carries for deep data security. H2 has no such feature, so
 * the stand-in connection only holds the context.
 */
package oracle.jdbc;

public final class EndUserSecurityContext {
    private final CharSequence applicationToken;
    private final CharSequence endUserToken;

    private EndUserSecurityContext(CharSequence applicationToken, CharSequence endUserToken) {
        this.applicationToken = applicationToken;
        this.endUserToken = endUserToken;
    }

    public static EndUserSecurityContext createWithToken(CharSequence applicationToken, CharSequence endUserToken) {
        if (applicationToken == null || endUserToken == null) {
            throw new IllegalArgumentException("both tokens are required");
        }
        return new EndUserSecurityContext(applicationToken, endUserToken);
    }

    public CharSequence applicationToken() {
        return applicationToken;
    }

    public CharSequence endUserToken() {
        return endUserToken;
    }
}
