package oracle.ml.validate;

import java.util.List;

/**
 * The outcome of checking a command against what the server supports.
 */
public interface ValidationResult {

    /**
     * The failures and warnings found; never null.
     */
    List<ValidationIssue> getIssues();
}
