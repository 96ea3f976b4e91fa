package oracle.ml.validate;

/**
 * One finding of a command check.
 */
public interface ValidationIssue {

    /**
     * FAILURE marks an error in the command; WARNING marks an unsupported property.
     */
    enum Severity { FAILURE, WARNING }

    Severity getSeverity();

    String getMessage();
}
