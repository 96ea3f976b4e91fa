package oracle.dbtools.ocs.configuration;

import java.util.List;

/**
 * A document read by {@link OrdsConfigurationFactory}, and what is wrong with it.
 */
public final class ValidationResult {
    private final OCIConfig config;
    private final List<String> errors;

    /**
     * Only the factory builds results. errors is copied, so later changes to the caller's list do
     * not show, and a null element throws.
     */
    ValidationResult(final OCIConfig config, final List<String> errors) {
        this.config = config;
        this.errors = List.copyOf(errors);
    }

    /** @return the document, or null when it could not be read */
    public OCIConfig getConfig() {
        return config;
    }

    /** @return what is wrong with the document, empty when nothing is */
    public List<String> getErrors() {
        return errors;
    }
}
