package oracle.dbtools.common.errors;

import java.util.Locale;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Why an error occurred: a description of the error for one of its targets (a request field, a
 * header, a parameter...).
 */
public class Reason {

    private final String target;
    private final Translatable reason;

    /**
     * @param target what the reason is about
     * @param reason the description of the error
     */
    public Reason(final String target, final Translatable reason) {
        this.target = target;
        this.reason = reason;
    }

    /**
     * @return the description of the error
     */
    public Translatable reason() {
        return reason;
    }

    /**
     * @return what the reason is about
     */
    public String target() {
        return target;
    }

    /**
     * @param localePreference the locales the reader prefers, most preferred first
     * @return the description in the first preferred locale available
     */
    public String toString(final Iterable<Locale> localePreference) {
        return reason == null ? null : reason.toString(localePreference);
    }

    /**
     * The description that is safe to show to any client. Here it is the description itself; a
     * subclass may hold a distinct, less detailed one.
     *
     * @param localePreference the locales the reader prefers, most preferred first
     * @return the safe description in the first preferred locale available
     */
    public String sanitizedMessage(final Iterable<Locale> localePreference) {
        final Translatable sanitized = sanitizedReason();
        return sanitized == null ? null : sanitized.toString(localePreference);
    }

    /**
     * @return the description that is safe to show to any client
     */
    public Translatable sanitizedReason() {
        return reason;
    }

    @Override
    public String toString() {
        return target + ": " + reason;
    }
}
