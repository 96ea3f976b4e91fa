package oracle.dbtools.auth.privileges.builtin;

/**
 * Symbolic constants for built-in privileges. It defines the id of privileges in this space by convention.
 */
public abstract class BuiltInPrivileges {
    
    /**
     * ID string for authenticated privilege.
     */
    static final String _AUTHENTICATED="Authenticated";
    
    /**
     * ID string for configurations privilege.
     */
    static final String _CONFIGURATIONS="Configurations";

    /**
     * ID string for resource modules privilege.
     */
    static final String _RESOURCE_MODULES="ResourceModules";

    /**
     * ID string for console administration.
     */
    static final String _CONSOLE_ADMIN="ConsoleAdmin";

    /**
     * ID string for console operations.
     */
    static final String _CONSOLE_OPERATOR="ConsoleOperator";
    
    /**
     * ID string for console monitoring.
     */
    static final String _CONSOLE_MONITOR="ConsoleMonitor";
    
    /**
     * ID string for vector DB security role.
     */
    static final String _VEC_DB="VecDB";

    /**
     * ID string for AI User.
     */
    static final String _AI_USER="AIUser";

    /**
     * ID string for AI Admin.
     */
    static final String _AI_ADMIN="AIAdmin";

    /**
     * Private so that only the static constants and the check below are used.
     */
    private BuiltInPrivileges () {
        // No instances necessary.
    }

    /**
     * The fully qualified name depends on this class's package, so moving the class changes every
     * privilege name.
     */
    private static final String fullyQualified(String postfix) {
    	return BuiltInPrivileges.class.getPackage().getName()+"."+postfix;
    }
    
    /**
     * Authenticated Privilege type.
     */
    public static final String AUTHENTICATED=fullyQualified(_AUTHENTICATED);

    /**
     * Configurations Privilege type.
     */
    public static final String CONFIGURATIONS=fullyQualified(_CONFIGURATIONS);
    
    /** 
     * Privilege for resource module operations.
     */
    public static final String RESOURCE_MODULES=fullyQualified(_RESOURCE_MODULES);

    /** 
     * Privilege for console administration operations.
     */
    public static final String CONSOLE_ADMIN=fullyQualified(_CONSOLE_ADMIN);

    /** 
     * Privilege for console operator operations.
     */
    public static final String CONSOLE_OPERATOR=fullyQualified(_CONSOLE_OPERATOR);

    /**
     * Privilege for console monitor operations.
     */
    public static final String CONSOLE_MONITOR=fullyQualified(_CONSOLE_MONITOR);

    /**
     * Privilege for vecDB security role.
     */
    public static final String VEC_DB = fullyQualified(_VEC_DB);

    /**
     * AI User role privilege. 
     */
    public static final String AI_USER = fullyQualified(_AI_USER);

    /**
     * AI Admin role privilege.
     */
    public static final String AI_ADMIN = fullyQualified(_AI_ADMIN);

    /**
     * Test if the given privilege name is a built in privilege.
     * @param name of the privilege to test.
     * @return true if name is a built in privilege, false otherwise.
     */
    public static boolean isBuiltInPrivilege(final String name) {
    	// Only the fully qualified names match; the short ids such as "VecDB" return false.
    	return RESOURCE_MODULES.equals(name)
    			||AUTHENTICATED.equals(name)
    			||CONFIGURATIONS.equals(name)
                ||CONSOLE_ADMIN.equals(name)
                ||CONSOLE_OPERATOR.equals(name)
                ||CONSOLE_MONITOR.equals(name)
                ||VEC_DB.equals(name)
    			||AI_USER.equals(name)
                ||AI_ADMIN.equals(name);
    }
}
