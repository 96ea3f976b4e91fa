package oracle.dbtools.rest.sso;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Checks the values of the trusted single sign-on headers: a value is taken without its
 * surrounding white space, and rejected when it is blank or holds control characters.
 */
@Provides
public class SSOHeaderValidator {

    /**
     * @param value a header value
     * @return the value to use, or {@code ""} when it is rejected
     */
    public String getValidatedValue(final String value) {
        if (value == null) {
            return "";
        }
        // trim drops characters up to U+0020 at both ends; the loop then rejects the rest, such as
        // U+007F or an inner tab.
        final String trimmed = value.trim();
        for (int i = 0; i < trimmed.length(); i++) {
            if (Character.isISOControl(trimmed.charAt(i))) {
                return "";
            }
        }
        // A blank value trims to "", which reads the same as a rejected one.
        return trimmed;
    }
}
