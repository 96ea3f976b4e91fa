package oracle.dbtools.auth.privileges.builtin;

/**
 * Symbolic constants for built-in types. It defines the id of roles in this space by convention.
 * Members of the interface that exist for legacy support can be used in the implementation compiled in this 
 * project only. Otherwise, their use is discouraged.
 */
public interface BuiltInRoles {
    
    /**
     * These display-style names carry no prefix, unlike the qualified role keys further down.
     */
    public static final String ADMINISTRATOR="System Administrator";
    public static final String DEVELOPER="SQL Developer";
    public static final String SQL_ADMINISTRATOR="SQL Administrator";
    public static final String OAUTH_CLIENT_DEVELOPER="OAuth Client Developer";
    public static final String SODA_DEVELOPER="SODA Developer";
    public static final String CONSOLE_ADMIN="Console Admin";
    public static final String CONSOLE_OPERATOR="Console Operator";
    public static final String CONSOLE_MONITOR="Console Monitor";

    /**
     * The prefix is fixed text rather than derived from a package, so the role keys stay stable if
     * this interface is moved.
     */
    public static final String BUILT_IN_ROLE_PREFIX="oracle.dbtools.auth.roles.builtin.";

    /**
     * Helper method to prefix a role name with the built-in role prefix.
     * @param postfix to fully qualify.
     * @return name fully qualified
     */
    private static String fullyQualified(final String postfix) {
        // Example: "VecDB" becomes "oracle.dbtools.auth.roles.builtin.VecDB".
        return BUILT_IN_ROLE_PREFIX+postfix;
    }

    /**
     * The short ids have package visibility; only the qualified keys are meant for wider use.
     */
    final static String _VEC_DB="VecDB";

    /** Vector DB role key */
    public static final String VEC_DB=fullyQualified(_VEC_DB);

    /** AI User role */
    final static String _AI_USER = "AIUser";

    /** AI Admin role */
    final static String _AI_ADMIN = "AIAdmin";

    /** AI User role key*/
    public static final String AI_USER=fullyQualified(_AI_USER);

    /** AI Admin role key*/
    public static final String AI_ADMIN=fullyQualified(_AI_ADMIN);

    /**
     * Kept so privilege mappings can still name the old administrator role that existing users may
     * hold.
     */
    @Deprecated public static final String LEGACY_ADMINISTRATOR="Listener Administrator";
    @Deprecated public static final String LEGACY_OAUTH_CLIENT_DEVELOPER="OAuth2 Client Developer";
}
