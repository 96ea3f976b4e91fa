package oracle.dbtools.ocs.configuration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.ocs.configuration.validator.PoolAuthorizationServerURLValidator;

/**
 * Reads the instance configuration document (JSON, see {@link OrdsConfig}); properties it does
 * not know are skipped. Validation reports: a missing {@code global} section or {@code pools}
 * list, a pool without a {@code poolRouteValue} or with one that another pool has, an invalid
 * JWT authorization server URL, and an automatic API without its object's name or kind.
 */
public final class OrdsConfigurationFactory {
    /**
     * Configured once and shared, since a configured ObjectMapper is thread-safe for reading.
     * Unknown properties are skipped, but an unknown enum text still fails the read.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private OrdsConfigurationFactory() {
    }

    /**
     * Read a document
     * @param json the document
     * @param validate whether to check the document's rules
     * @return the document, null when it cannot be read, and what is wrong with it
     */
    public static ValidationResult createOrdsConfiguration(final String json, final boolean validate) {
        final OrdsConfig config;
        try {
            // The JSON literal null reads as a null config without an exception, and is reported
            // below.
            config = MAPPER.readValue(json, OrdsConfig.class);
        } catch (final JsonProcessingException e) {
            // Unreadable or ill-typed input, such as an unknown enum text, gives no document and
            // exactly one error.
            return new ValidationResult(null, List.of("Not an instance configuration document: " + e.getOriginalMessage()));
        }
        final List<String> errors = new ArrayList<>();
        if (config == null) {
            errors.add("The instance configuration document is empty");
        } else if (validate) {
            validate(config, errors);
        }
        return new ValidationResult(config, errors);
    }

    private static void validate(final OrdsConfig config, final List<String> errors) {
        if (config.getGlobal() == null) {
            errors.add("global is required");
        }
        if (config.getPools() == null) {
            errors.add("pools is required");
            // With no pool list there is nothing more to check. A missing global section has
            // already been reported alongside.
            return;
        }
        // Routes compare exactly: "a" and "A" are distinct, and so are " a" and "a", since routes
        // are not stripped.
        final Set<String> routes = new HashSet<>();
        for (final PoolConfig pool : config.getPools()) {
            final String route = pool.getPoolRouteValue();
            if (route == null || route.isBlank()) {
                errors.add("poolRouteValue is required: pool " + pool.getKey());
            } else if (!routes.add(route)) {
                errors.add("poolRouteValue is not unique: " + route);
            }
            // An absent or blank URL gives no error, and the URL is checked only after stripping
            // blanks and trailing slashes.
            final String urlError = PoolAuthorizationServerURLValidator.validateOptionalURL(pool.getJwtProfileAuthorizationServerUrl());
            if (urlError != null) {
                // route may be null or blank here, so the message can read "pool null".
                errors.add(urlError + ": pool " + route);
            }
            if (pool.getAutoApiSpecs() != null) {
                for (final AutoApiSpec spec : pool.getAutoApiSpecs()) {
                    if (spec.getDatabaseObjectName() == null || spec.getDatabaseObjectType() == null) {
                        errors.add("databaseObjectName and databaseObjectType are required: autoApiSpec "
                                + spec.getKey() + " of pool " + route);
                    }
                }
            }
        }
    }
}
