package oracle.dbtools.http.auth;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.security.Principal;

import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.auth.challenges.ChallengesProvider;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Asks an unauthenticated request for Basic credentials of a realm ({@code security.basic.realm}):
 * only an authenticated principal passes, and the challenge is {@code Basic realm="<realm>"}. With
 * no realm configured it asks nothing and lets every request pass.
 */
@Provides
public class HttpBasicChallengeConstraint implements AuthorizationConstraint {
    private final String realm;

    /**
     * @param realm the realm of the credentials, may be null for none
     */
    @Inject
    public HttpBasicChallengeConstraint(@Optional @Named("security.basic.realm") final String realm) {
        this.realm = realm;
    }

    @Override
    public boolean authorized(final Principal principal) {
        // With no realm the constraint is off and even a null (anonymous) principal passes; with a
        // realm any non-null principal passes, whatever its roles.
        return realm == null || principal != null;
    }

    @Override
    public String name() {
        // Plain concatenation, so with no realm this reads "Basic realm=null".
        return "Basic realm=" + realm;
    }

    @Override
    public AuthenticationChallenge[] challenges() {
        if (realm == null) {
            // An empty array rather than null: with no realm there is nothing to ask the client
            // for.
            return new AuthenticationChallenge[0];
        }
        return new AuthenticationChallenge[] { CHALLENGES.builder("Basic").realm(realm).build() };
    }

    @Override
    public String toString() {
        return name();
    }

    private static final Challenges CHALLENGES = new ChallengesProvider();
}
