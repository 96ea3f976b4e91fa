package oracle.dbtools.common.util;

import javax.servlet.http.HttpServletRequest;

/**
 * The fields of a form posted with a request.
 */
public final class FormFields {

    private final HttpServletRequest request;

    /**
     * @param request the request
     */
    public FormFields(final HttpServletRequest request) {
        this.request = request;
    }

    /**
     * @param name a field name
     * @return the field's value, or null when it is absent
     */
    public String get(final String name) {
        // The value may come from the query string as well as the posted body. For a repeated
        // field this is the first value.
        return request.getParameter(name);
    }

    /**
     * @param name a field name
     * @return the field's value
     * @throws MissingFormFieldException when the field is absent or empty
     */
    public String getRequiredField(final String name) throws MissingFormFieldException {
        final String value = get(name);
        // An empty value counts as missing, so "name=" fails just like an absent field.
        if (value == null || value.isEmpty()) {
            throw new MissingFormFieldException(name);
        }
        return value;
    }
}
