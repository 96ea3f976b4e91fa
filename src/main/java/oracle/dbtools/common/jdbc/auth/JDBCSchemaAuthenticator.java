/*
 * Turns the database authentication outcome that was injected for the request into a generic
 * AuthenticationResult: unknown when no outcome is present, valid or invalid when one is.
 */
package oracle.dbtools.common.jdbc.auth;

import jakarta.inject.Inject;

import java.util.List;

import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Reports the outcome of the database authentication a request's mapping made
 * ({@link JDBCAuthenticatedSchemas}), which the mapping leaves in the request's scope.
 */
@Provides
public class JDBCSchemaAuthenticator implements Authenticator {
    private final JDBCAuthenticationResult result;

    @Inject
    public JDBCSchemaAuthenticator(@Optional final JDBCAuthenticationResult result) {
        this.result = result;
    }

    @Override
    public AuthenticationResult authenticate(final CallbackHandler handler) {
        // The outcome is optional, so when nothing was injected the result is unknown.
        if (result == null) {
            return AuthenticationResult.unknown();
        }
        switch (result.getAuthResult()) {
        case AUTHENTICATED:
            // Only an authenticated outcome carries a schema, and its principal becomes the single
            // valid principal.
            return AuthenticationResult.valid(List.of(result.getAuthenticatedSchema().principal()));
        case FAILED:
            return AuthenticationResult.invalid();
        // An UNKNOWN outcome ends up here.
        default:
            return AuthenticationResult.unknown();
        }
    }
}
