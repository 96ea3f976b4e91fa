package oracle.dbtools.http.remote.validate;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.security.Principal;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.conf.remote.RemoteConfiguration;
import oracle.dbtools.conf.remote.RemoteValidationIdentifierImpl;
import oracle.dbtools.http.auth.RemoteValidationAuthorizationConstraint;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.web.client.WebResponse;

/**
 * The remote validation of requests: under a remote configuration ({@code config.url}) whose
 * document has a {@code validate} link, a request is valid when that link, filled with the
 * request's values ({@link RemoteConfiguration#getRemoteValidationIndentifier}), answers 200. The
 * answers are kept per host ({@link RemoteHostValidationCaches}); a link that cannot be reached
 * makes the request not valid, and is asked again by the next request.
 */
@Provides
@ApplicationScoped
public class RemoteValidationProvider {
    private final Log log;
    private final RemoteConfiguration conf;
    private final RemoteHostValidationCaches caches;

    @Inject
    RemoteValidationProvider(final Log log, @Optional final RemoteConfiguration conf, final RemoteHostValidationCaches caches) {
        this.log = log;
        this.conf = conf;
        this.caches = caches;
    }

    /**
     * @param request a request
     * @return the constraint that the request must meet, or null when there is no validate link
     */
    public RemoteValidationAuthorizationConstraint constraint(final HttpServletRequest request) {
        // No remote configuration, or no identifier for this request, means no constraint applies.
        final RemoteValidationIdentifierImpl id = conf == null ? null : conf.getRemoteValidationIndentifier(request);
        if (id == null) {
            return null;
        }
        boolean valid;
        try {
            // validate runs only on a cache miss. If it throws, Caffeine records no entry, so the
            // next request asks the link again.
            valid = caches.cache(request.getServerName()).get(id.parameters(), this::validate);
        } catch (final UncheckedIOException e) {
            log.warning("The remote validation link cannot be reached: " + e.getCause().getMessage());
            // An unreachable link fails the request instead of letting it through.
            valid = false;
        }
        return new Validated(valid);
    }

    private Boolean validate(final Map<String, String> parameters) {
        try {
            final WebResponse response = conf.validate(parameters).call();
            // The body is opened only so it gets closed. Only status 200 counts as accepted; any
            // other status, including another 2xx, is a refusal and is cached as such.
            try (InputStream body = response.body()) {
                return response.status() == HttpURLConnection.HTTP_OK;
            }
        } catch (final IOException e) {
            // Wrapped because a Caffeine mapping function cannot throw checked exceptions; it is
            // caught again in constraint().
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The answer of the validate link for a request
     */
    private static final class Validated implements RemoteValidationAuthorizationConstraint {
        private final boolean valid;

        Validated(final boolean valid) {
            this.valid = valid;
        }

        @Override
        public boolean authorized(final Principal principal) {
            // The principal is ignored; the answer was fixed when the constraint was built.
            return valid;
        }

        @Override
        public String name() {
            return "remote validation";
        }

        @Override
        public AuthenticationChallenge[] challenges() {
            // No authentication challenge is offered, since the outcome does not depend on who is
            // authenticated.
            return new AuthenticationChallenge[0];
        }

        @Override
        public String toString() {
            return name() + (valid ? " passed" : " failed");
        }
    }
}
