package oracle.dbtools.common.util;

/**
 * A required form field is missing or empty.
 */
public class MissingFormFieldException extends Exception {

    /**
     * Keep fixed so serialized instances stay readable.
     */
    private static final long serialVersionUID = 1L;

    private final String missingField;

    public MissingFormFieldException(final String missingField) {
        // The message carries the field name, e.g. "Missing form field: user".
        super("Missing form field: " + missingField);
        this.missingField = missingField;
    }

    /**
     * @return the name of the missing field
     */
    public String missingField() {
        return missingField;
    }
}
