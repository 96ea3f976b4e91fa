/*
 * Holds fixed message strings used in three ways: as the "msg" values returned to callers, as text
 * printed to System.err, and as labels for operation stages. The class has only constants and a
 * private constructor, so it is never instantiated.
 */
package oracle.dbtools.cel;

public final class CelMessages {
    public static final String RULE_BODY_TOO_LARGE_PREFIX = "CEL rule body exceeds maximum size of ";
    /**
     * CelMain returns this for grammar errors, for any text captured from System.err, and for any
     * exception whose message is not a complexity-limit report.
     */
    public static final String RULE_PARSE_ERROR = "Invalid CEL rule";
    /**
     * CelMain.execDMLs sets this as "msg" when any DAO call throws.
     */
    public static final String ADD_SECURITY_RULE_FAILED = "Failed to add security rule";
    public static final String FETCH_SECURITY_RULES_FAILED = "Failed to fetch security rules";
    public static final String PARSE_FAILED = "CEL parse failed";
    public static final String VISITOR_FAILED = "CEL visitor failed";
    public static final String DML_FAILED = "CEL DML execution failed";
    public static final String METADATA_FETCH_FAILED = "Error fetching CEL metadata";
    public static final String RULE_EVALUATION_INPUT_PARSE_FAILED = "Input parsing error during rule evaluation";
    public static final String STORED_RULE_PARSE_FAILED = "Error parsing stored security rule";
    public static final String SECURITY_RULE_FETCH_FAILED = "Error fetching security rules";
    public static final String RULE_EVALUATION_GET_OBJECT = "RuleEval::GET_OBJECT";
    public static final String RULE_EVALUATION_EXISTS_CHECK = "RuleEval::EXISTS_CHECK";
    public static final String RULE_EVALUATION_GET_FAILED = "Error calling get() during rule evaluation";
    public static final String RULE_EVALUATION_GET_INVALID_JSON = "Invalid JSON from get() during rule evaluation";
    public static final String RULE_EVALUATION_EXISTS_FAILED = "Error calling exists() during rule evaluation";
    /**
     * ExtractVisitor prints this to System.err, followed by ": " and the rejected action. CelMain
     * treats any such output as a failed rule, so the printing itself matters more than the
     * wording.
     */
    public static final String INVALID_ACTION = "invalid action";
    public static final String INVALID_OBJECT = "invalid object";
    public static final String ACTION_CONDITION_PARSE_STARTED = "CEL action condition parsing started";
    public static final String ACTION_CONDITION_MACROS_EXISTS_DONE = "CEL action condition macros exists pass completed";
    public static final String ACTION_CONDITION_MACROS_GET_DONE = "CEL action condition macros get pass completed";
    public static final String ACTION_CONDITION_INPUT_OBJECTS_DONE = "CEL action condition input object pass completed";
    public static final String ACTION_CONDITION_TIMESTAMPS_DONE = "CEL action condition timestamp pass completed";
    public static final String ACTION_CONDITION_PATH_PASS_DONE = "CEL action condition path pass completed";
    public static final String SECURITY_RULE_METADATA_INSERT_PREPARED =
        "Prepared CEL security rule metadata insert statement";
    public static final String SECURITY_RULE_DELETE_COMPLETED = "CEL security rule delete completed";
    public static final String CONSOLE_RULE_COMPLETED = "CEL console rule operation completed";

    /**
     * The private constructor leaves the constants as the only members callers can use.
     */
    private CelMessages() {
    }
}
