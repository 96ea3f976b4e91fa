package oracle.dbtools.auth.sessions;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Creates sessions for authenticated principals and resumes them from their tokens. A session is
 * bound to the identity domain it was created in and carries a fresh CSRF token.
 */
@Provides
public class Sessions {
    private final SecurityTokens tokens;
    private final RoleBasedPrincipals principals;
    private final SecureEntropy entropy;

    @Inject
    public Sessions(final SecurityTokens tokens, final RoleBasedPrincipals principals, final SecureEntropy entropy) {
        this.tokens = tokens;
        this.principals = principals;
        this.entropy = entropy;
    }

    /**
     * @param kind the kind of token. Required.
     * @param identityDomain the identity domain of the request. Required.
     * @param result a valid result: the principal of the session. Required.
     * @param duration how long the session lasts. Required.
     * @return the token that resumes the session.
     */
    public SecurityToken create(final SecurityToken.Kind kind, final IdentityDomain identityDomain, final AuthenticationResult result,
            final TimeDuration duration) {
        final RoleBasedPrincipal principal = principals.principal(result);
        // The payload is a JSON object with keys domain, principal and csrf; a new CSRF identifier
        // is drawn on every create.
        final String payload = Json.createObjectBuilder()
                .add(DOMAIN, identityDomain.toString())
                .add(PRINCIPAL, principals.toString(principal))
                .add(CSRF, entropy.randomIdentifier())
                .build()
                .toString();
        // The payload is encrypted, so the client cannot read the domain, principal or CSRF value
        // from the token text.
        return tokens.issue(kind, payload, duration);
    }

    /**
     * @param kind the kind of token. Required.
     * @param identityDomain the identity domain of the request. Required.
     * @param token the token text a client presented, can be null.
     * @return the session, or null when the token is not valid, has expired or was created in
     * another identity domain.
     */
    public Session session(final SecurityToken.Kind kind, final IdentityDomain identityDomain, final String token) {
        // A null, altered, expired or wrong-kind token all come back as null here.
        final String payload = tokens.verify(kind, token);
        if (payload == null) {
            return null;
        }
        final JsonObject json;
        try (JsonReader reader = Json.createReader(new StringReader(payload))) {
            json = reader.readObject();
        }
        // Domains are compared as text, so a session created in one identity domain is refused in
        // any other, even for the same principal.
        if (!identityDomain.toString().equals(json.getString(DOMAIN))) {
            return null;
        }
        // The principal's domain is set to the request's domain, which the check above matched by
        // text.
        final RoleBasedPrincipal principal = principals.fromString(json.getString(PRINCIPAL))
                .modify()
                .identityDomain(identityDomain)
                .build();
        // Tokens made by create always carry all three keys, so getString finds each one.
        return new Session(principal, json.getString(CSRF));
    }

    private static final String CSRF = "csrf";
    private static final String DOMAIN = "domain";
    private static final String PRINCIPAL = "principal";
}
