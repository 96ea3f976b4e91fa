/*
 * Builds authentication challenges: builder() takes a required scheme, then realm, error and
 * parameter calls record name-value pairs that build() snapshots into a challenge.
 */
package oracle.dbtools.auth.challenges;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * Default {@link Challenges} implementation.
 */
@Provides
@ApplicationScoped
public class ChallengesProvider implements Challenges {

    @Override
    public Challenges.Builder builder(final String scheme) {
        return new Builder(Objects.requireNonNull(scheme, "scheme"));
    }

    private static final class Builder implements Challenges.Builder {
        private final String scheme;
        /**
         * LinkedHashMap keeps the parameters in the order they were first set; setting a name
         * again replaces its value but keeps its position.
         */
        private final Map<String, String> parameters = new LinkedHashMap<>();

        Builder(final String scheme) {
            this.scheme = scheme;
        }

        @Override
        public AuthenticationChallenge build() {
            // Copying the map means later calls on this builder do not change challenges it
            // already built, so the builder can be reused.
            return new ChallengeImpl(scheme, Collections.unmodifiableMap(new LinkedHashMap<>(parameters)));
        }

        @Override
        public Builder error(final String code, final String description) {
            parameter("error", code);
            // The error parameter is always put, even for a null code, while error_description is
            // added only when a description is given.
            return description == null ? this : parameter("error_description", description);
        }

        @Override
        public Builder error(final String code, final Translatable description) {
            // A Translatable is passed on as its toString text; a null description adds no
            // error_description.
            return error(code, description == null ? null : description.toString());
        }

        @Override
        public Builder parameter(final String name, final String value) {
            parameters.put(name, value);
            return this;
        }

        @Override
        public Builder realm(final String realm) {
            return parameter("realm", realm);
        }
    }
}
