/*
 * Stand-in for the Oracle JDBC driver's EndUserSecurityContext: the pair of tokens (application token
 * and end-user token) that a connection carries for deep data security. H2 has no such feature: the
 * stand-in connection accepts the context and does nothing with it, so the tokens are not kept.
 */
package oracle.jdbc;

public final class EndUserSecurityContext {

    private EndUserSecurityContext() {
    }

    public static EndUserSecurityContext createWithToken(CharSequence applicationToken, CharSequence endUserToken) {
        if (applicationToken == null || endUserToken == null) {
            throw new IllegalArgumentException("both tokens are required");
        }
        return new EndUserSecurityContext();
    }
}
