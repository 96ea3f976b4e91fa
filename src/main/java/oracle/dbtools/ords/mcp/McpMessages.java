/*
 * Resolves this package's message keys against one resource bundle and builds deferred
 * TranslatableMessage objects from a key and its arguments. The static entry points all delegate
 * to a single private instance. That instance's bundle is loaded once, when the class is
 * initialized, for the default locale at that moment. A string or format lookup for a key with no
 * entry returns the key wrapped in exclamation marks instead of throwing, so bad keys show up in
 * output rather than failing the caller. An integer lookup, by contrast, can throw. The key
 * constants hold strings spelled exactly like their own names, so a constant and its bundle entry
 * share one spelling.
 */
package oracle.dbtools.ords.mcp;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Holds all message keys and lookup helpers. Callers use the static methods only, because the
 * private constructor limits the class to the single INSTANCE below.
 */
public class McpMessages {
	/**
	 * Each constant is a bundle key whose value matches its name. Adding a key here without a
	 * matching bundle entry makes getString and format return the key wrapped in exclamation
	 * marks, and makes getInteger throw.
	 */
	public static final String MCP_REPORT_LIST_NEXT_STEPS = "MCP_REPORT_LIST_NEXT_STEPS";
	public static final String MCP_REPORT_NOT_FOUND = "MCP_REPORT_NOT_FOUND";
	public static final String TOOL_EXECUTION_FAILED = "TOOL_EXECUTION_FAILED";
	public static final String UNABLE_TO_VALIDATE_SQL_RUN_COMMAND = "UNABLE_TO_VALIDATE_SQL_RUN_COMMAND";
	public static final String MCP_REPORT_VARIABLE_VALUE_ARGUMENT_DESCRIPTION = "MCP_REPORT_VARIABLE_VALUE_ARGUMENT_DESCRIPTION";
	public static final String MCP_REPORT_BIND_WARNING = "MCP_REPORT_BIND_WARNING";
	public static final String TOOL_ARGUMENT_ENUM = "TOOL_ARGUMENT_ENUM";
	public static final String MCP_REPORT_UNKNOWN_ID = "MCP_REPORT_UNKNOWN_ID";
	public static final String CONNECTION_NOT_ESTABLISHED = "CONNECTION_NOT_ESTABLISHED";
	public static final String MCP_REPORT_INSTRUCTIONS_LABEL = "MCP_REPORT_INSTRUCTIONS_LABEL";
	public static final String INVALID_MCP_SQL_DEFINITION_OBJECTS = "INVALID_MCP_SQL_DEFINITION_OBJECTS";
	public static final String INVALID_SQL_RUN_ARGUMENTS = "INVALID_SQL_RUN_ARGUMENTS";
	public static final String INVALID_MCP_SQL_CURRENT_USER_RESERVED = "INVALID_MCP_SQL_CURRENT_USER_RESERVED";
	public static final String INVALID_MCP_SQL_DEFINITION_ARRAY = "INVALID_MCP_SQL_DEFINITION_ARRAY";
	public static final String MCP_REPORT_SOURCE_SCHEMA = "MCP_REPORT_SOURCE_SCHEMA";
	public static final String TOOL_ARGUMENT_POSITIVE_INTEGER = "TOOL_ARGUMENT_POSITIVE_INTEGER";
	public static final String SQL_RUN_TOOL_DESCRIPTION = "SQL_RUN_TOOL_DESCRIPTION";
	public static final String INVALID_MCP_SQL_BIND_UNKNOWN_VARIABLE = "INVALID_MCP_SQL_BIND_UNKNOWN_VARIABLE";
	public static final String INVALID_MCP_SQL_OPTIONAL_NONBLANK = "INVALID_MCP_SQL_OPTIONAL_NONBLANK";
	public static final String MCP_REPORT_METADATA_HEADING = "MCP_REPORT_METADATA_HEADING";
	public static final String MCP_REPORT_EXECUTION_FAILURE = "MCP_REPORT_EXECUTION_FAILURE";
	public static final String PARSE_ERROR = "PARSE_ERROR";
	public static final String MCP_TOOL_EXECUTION_WARNING = "MCP_TOOL_EXECUTION_WARNING";
	public static final String INVALID_MCP_SQL_ANNOTATION_BOOLEAN = "INVALID_MCP_SQL_ANNOTATION_BOOLEAN";
	public static final String MCP_REPORT_CSV_EXPLANATION = "MCP_REPORT_CSV_EXPLANATION";
	public static final String SQL_RUN_MODEL_ARGUMENT_DESCRIPTION = "SQL_RUN_MODEL_ARGUMENT_DESCRIPTION";
	public static final String MCP_TOOL_EXECUTION_INFO = "MCP_TOOL_EXECUTION_INFO";
	public static final String MISSING_PARAMS = "MISSING_PARAMS";
	public static final String INVALID_MCP_SQL_DATABASES_UNIQUE = "INVALID_MCP_SQL_DATABASES_UNIQUE";
	public static final String MCP_JWK_IDENTIFIER_REQUIRED = "MCP_JWK_IDENTIFIER_REQUIRED";
	public static final String MCP_REPORT_COLUMNS_HEADING = "MCP_REPORT_COLUMNS_HEADING";
	public static final String MCP_REPORT_OUTPUT_WARNING = "MCP_REPORT_OUTPUT_WARNING";
	public static final String MCP_REPORT_VARIABLES_HEADING = "MCP_REPORT_VARIABLES_HEADING";
	public static final String MODEL_ARGUMENT_TOO_LARGE = "MODEL_ARGUMENT_TOO_LARGE";
	public static final String MCP_REPORT_SQL_FAILURE = "MCP_REPORT_SQL_FAILURE";
	public static final String MCP_JWT_PROFILE_JWK_URL_SETTING_DESCRIPTION = "MCP_JWT_PROFILE_JWK_URL_SETTING_DESCRIPTION";
	public static final String MCP_HANDLER_CONFIGURED = "MCP_HANDLER_CONFIGURED";
	public static final String UNABLE_TO_VALIDATE_MCP_SQL_COMMAND = "UNABLE_TO_VALIDATE_MCP_SQL_COMMAND";
	public static final String MCP_REPORT_MODEL_ARGUMENT_DESCRIPTION = "MCP_REPORT_MODEL_ARGUMENT_DESCRIPTION";
	public static final String UNKNOWN_OR_UNSUPPORTED_DATABASE = "UNKNOWN_OR_UNSUPPORTED_DATABASE";
	public static final String MCP_REPORT_DISPLAY_NAME_LABEL = "MCP_REPORT_DISPLAY_NAME_LABEL";
	public static final String MCP_REPORT_SOURCE_GLOBAL = "MCP_REPORT_SOURCE_GLOBAL";
	public static final String CUSTOM_SQL_EXECUTION_FAILURE = "CUSTOM_SQL_EXECUTION_FAILURE";
	public static final String MISSING_INITIALIZE_PROTOCOL_VERSION = "MISSING_INITIALIZE_PROTOCOL_VERSION";
	public static final String CUSTOM_SQL_DEFINITION_REJECTED = "CUSTOM_SQL_DEFINITION_REJECTED";
	public static final String TOOL_ARGUMENT_REQUIRED = "TOOL_ARGUMENT_REQUIRED";
	public static final String INVALID_MCP_SQL_SOURCE_VARIABLE_UNDECLARED = "INVALID_MCP_SQL_SOURCE_VARIABLE_UNDECLARED";
	public static final String DATABASE_LIST_TOOL_DESCRIPTION = "DATABASE_LIST_TOOL_DESCRIPTION";
	public static final String INVALID_MCP_SQL_VARIABLE_TYPE = "INVALID_MCP_SQL_VARIABLE_TYPE";
	public static final String MCP_REPORT_SQL_DESCRIPTION = "MCP_REPORT_SQL_DESCRIPTION";
	public static final String INVALID_MCP_REPORT_VARIABLE_ENTRY = "INVALID_MCP_REPORT_VARIABLE_ENTRY";
	public static final String BATCH_REQUESTS_UNSUPPORTED = "BATCH_REQUESTS_UNSUPPORTED";
	public static final String MCP_REPORT_UNAUTHORIZED = "MCP_REPORT_UNAUTHORIZED";
	public static final String INVALID_MCP_SQL_DEFINITION = "INVALID_MCP_SQL_DEFINITION";
	public static final String MCP_REPORT_LIST_HEADING = "MCP_REPORT_LIST_HEADING";
	public static final String MCP_REPORT_INVALID_ARGUMENTS = "MCP_REPORT_INVALID_ARGUMENTS";
	public static final String MCP_INIT_WAITING_SHARED_CONTEXT = "MCP_INIT_WAITING_SHARED_CONTEXT";
	public static final String CUSTOM_SQL_STATEMENT_FAILED = "CUSTOM_SQL_STATEMENT_FAILED";
	public static final String INVALID_MCP_SQL_SOURCE_VARIABLE_UNUSED = "INVALID_MCP_SQL_SOURCE_VARIABLE_UNUSED";
	public static final String SCHEMA_INFORMATION_MODEL_ARGUMENT_DESCRIPTION = "SCHEMA_INFORMATION_MODEL_ARGUMENT_DESCRIPTION";
	public static final String MCP_JWT_PROFILE_AUDIENCE_SETTING_DESCRIPTION = "MCP_JWT_PROFILE_AUDIENCE_SETTING_DESCRIPTION";
	public static final String INVALID_MCP_SQL_BIND_NAME_RESERVED = "INVALID_MCP_SQL_BIND_NAME_RESERVED";
	public static final String MCP_ACCESS_UNAVAILABLE = "MCP_ACCESS_UNAVAILABLE";
	public static final String INVALID_MCP_SQL_DATABASE_RESERVED = "INVALID_MCP_SQL_DATABASE_RESERVED";
	public static final String MCP_REPORT_EXECUTE_DESCRIPTION = "MCP_REPORT_EXECUTE_DESCRIPTION";
	public static final String INVALID_MCP_REPORT_ACCESS_RULE = "INVALID_MCP_REPORT_ACCESS_RULE";
	public static final String INVALID_MCP_SQL_BIND_VARIABLE_TYPE = "INVALID_MCP_SQL_BIND_VARIABLE_TYPE";
	public static final String MCP_REPORT_EXECUTION_HEADING = "MCP_REPORT_EXECUTION_HEADING";
	public static final String MCP_ERROR = "MCP_ERROR";
	public static final String TOOL_ARGUMENT_NUMBER = "TOOL_ARGUMENT_NUMBER";
	public static final String DATABASE_LIST_NAME_ARGUMENT_DESCRIPTION = "DATABASE_LIST_NAME_ARGUMENT_DESCRIPTION";
	public static final String MCP_REPORT_ID_LABEL = "MCP_REPORT_ID_LABEL";
	public static final String MISSING_OR_UNSUPPORTED_PROTOCOL_VERSION = "MISSING_OR_UNSUPPORTED_PROTOCOL_VERSION";
	public static final String INVALID_MCP_SQL_ACCESS_RULE = "INVALID_MCP_SQL_ACCESS_RULE";
	public static final String CUSTOM_SQL_CONFLICT = "CUSTOM_SQL_CONFLICT";
	public static final String INVALID_MCP_SQL_ANNOTATIONS_OBJECT = "INVALID_MCP_SQL_ANNOTATIONS_OBJECT";
	public static final String CUSTOM_SQL_RESTRICTED_SUMMARY = "CUSTOM_SQL_RESTRICTED_SUMMARY";
	public static final String MCP_REPORT_SECTION_HEADING = "MCP_REPORT_SECTION_HEADING";
	public static final String MCP_REPORT_SCAN_FAILURE = "MCP_REPORT_SCAN_FAILURE";
	public static final String SQL_RUN_DATABASE_ARGUMENT_DESCRIPTION = "SQL_RUN_DATABASE_ARGUMENT_DESCRIPTION";
	public static final String DATABASE_DISCOVERY_FAILURE = "DATABASE_DISCOVERY_FAILURE";
	public static final String MCP_SCOPE_SETTING_DESCRIPTION = "MCP_SCOPE_SETTING_DESCRIPTION";
	public static final String MCP_INIT_FALLBACK_CONTEXT = "MCP_INIT_FALLBACK_CONTEXT";
	public static final String CUSTOM_SQL_ANNOTATION_UNSUPPORTED = "CUSTOM_SQL_ANNOTATION_UNSUPPORTED";
	public static final String MCP_DB_DESCRIPTION = "MCP_DB_DESCRIPTION";
	public static final String INVALID_MCP_REPORT_VARIABLE_NAME = "INVALID_MCP_REPORT_VARIABLE_NAME";
	public static final String INVALID_MCP_SQL_BIND_VARIABLES_OBJECT = "INVALID_MCP_SQL_BIND_VARIABLES_OBJECT";
	public static final String MCP_REPORT_DESCRIPTION_LABEL = "MCP_REPORT_DESCRIPTION_LABEL";
	public static final String TOOL_ARGUMENT_UNSUPPORTED = "TOOL_ARGUMENT_UNSUPPORTED";
	public static final String INVALID_MCP_SQL_NONBLANK = "INVALID_MCP_SQL_NONBLANK";
	public static final String MCP_REPORT_DATABASE_LABEL = "MCP_REPORT_DATABASE_LABEL";
	public static final String MCP_AUTHENTICATION_FILTER_NOT_INITIALIZED = "MCP_AUTHENTICATION_FILTER_NOT_INITIALIZED";
	public static final String STATEMENTS_EXECUTED = "STATEMENTS_EXECUTED";
	public static final String MCP_REQUEST_INVALID_PARAMS_INFO = "MCP_REQUEST_INVALID_PARAMS_INFO";
	public static final String INVALID_MCP_SQL_BIND_CONVERSION = "INVALID_MCP_SQL_BIND_CONVERSION";
	public static final String INVALID_MCP_REPORT_VARIABLES_ARRAY = "INVALID_MCP_REPORT_VARIABLES_ARRAY";
	public static final String MCP_REPORT_VARIABLES_ARGUMENT_DESCRIPTION = "MCP_REPORT_VARIABLES_ARGUMENT_DESCRIPTION";
	public static final String INVALID_MCP_REPORT_ACCESS_OBJECT = "INVALID_MCP_REPORT_ACCESS_OBJECT";
	public static final String METHOD_NOT_FOUND = "METHOD_NOT_FOUND";
	public static final String MCP_FEATURE_CONFIG_LOOKUP_FAILED = "MCP_FEATURE_CONFIG_LOOKUP_FAILED";
	public static final String CUSTOM_SQL_BIND_FAILURE = "CUSTOM_SQL_BIND_FAILURE";
	public static final String MCP_SHARED_CONTEXT_REQUIRED = "MCP_SHARED_CONTEXT_REQUIRED";
	public static final String INVALID_MCP_SQL_DEFINITION_STRING = "INVALID_MCP_SQL_DEFINITION_STRING";
	public static final String UNAUTHORIZED_DATABASE = "UNAUTHORIZED_DATABASE";
	public static final String CUSTOM_SQL_VARIABLE_ARGUMENT_DESCRIPTION = "CUSTOM_SQL_VARIABLE_ARGUMENT_DESCRIPTION";
	public static final String MCP_REPORT_DEFINITION_REJECTED = "MCP_REPORT_DEFINITION_REJECTED";
	public static final String MCP_UNKNOWN_TOOL_INFO = "MCP_UNKNOWN_TOOL_INFO";
	public static final String MCP_POOL_CACHE_REQUIRED = "MCP_POOL_CACHE_REQUIRED";
	public static final String MCP_REPORT_SCHEMA_DEFINITION_REJECTED = "MCP_REPORT_SCHEMA_DEFINITION_REJECTED";
	public static final String MCP_JWT_PROFILE_ROLE_CLAIM_NAME_SETTING_DESCRIPTION = "MCP_JWT_PROFILE_ROLE_CLAIM_NAME_SETTING_DESCRIPTION";
	public static final String INVALID_MCP_SQL_DEFINITION_STRINGS = "INVALID_MCP_SQL_DEFINITION_STRINGS";
	public static final String MCP_REPORT_PURPOSE_LABEL = "MCP_REPORT_PURPOSE_LABEL";
	public static final String MCP_REPORT_DATABASE_ARGUMENT_DESCRIPTION = "MCP_REPORT_DATABASE_ARGUMENT_DESCRIPTION";
	public static final String INVALID_MCP_SQL_ACCESS_UNAVAILABLE = "INVALID_MCP_SQL_ACCESS_UNAVAILABLE";
	public static final String INVALID_MCP_REPORT_VARIABLE_DUPLICATE = "INVALID_MCP_REPORT_VARIABLE_DUPLICATE";
	public static final String MCP_SHARED_CONTEXT_REQUIRED_FOR_STARTUP = "MCP_SHARED_CONTEXT_REQUIRED_FOR_STARTUP";
	public static final String MCP_REPORT_SQL_SOURCE_HEADING = "MCP_REPORT_SQL_SOURCE_HEADING";
	public static final String MCP_REPORT_DUPLICATE = "MCP_REPORT_DUPLICATE";
	public static final String INVALID_SCHEMA_INFORMATION_ARGUMENTS = "INVALID_SCHEMA_INFORMATION_ARGUMENTS";
	public static final String INVALID_MCP_SQL_ACCESS_MODE = "INVALID_MCP_SQL_ACCESS_MODE";
	public static final String UNKNOWN_TOOL = "UNKNOWN_TOOL";
	public static final String MCP_SCHEMA_REPORTS_FEATURE_SETTING_DESCRIPTION = "MCP_SCHEMA_REPORTS_FEATURE_SETTING_DESCRIPTION";
	public static final String INVALID_MCP_SQL_BIND_NAME_REQUIRED = "INVALID_MCP_SQL_BIND_NAME_REQUIRED";
	public static final String INVALID_MCP_SQL_BIND_TYPE_UNSUPPORTED = "INVALID_MCP_SQL_BIND_TYPE_UNSUPPORTED";
	public static final String INVALID_MCP_REPORT_ACCESS_RULE_OBJECT = "INVALID_MCP_REPORT_ACCESS_RULE_OBJECT";
	public static final String MCP_HANDLER_NOT_INITIALIZED = "MCP_HANDLER_NOT_INITIALIZED";
	public static final String SCHEMA_INFORMATION_LEVEL_ARGUMENT_DESCRIPTION = "SCHEMA_INFORMATION_LEVEL_ARGUMENT_DESCRIPTION";
	public static final String INVALID_MCP_REPORT_ACCESS_MODE = "INVALID_MCP_REPORT_ACCESS_MODE";
	public static final String MCP_REQUEST_PARSE_INFO = "MCP_REQUEST_PARSE_INFO";
	public static final String INVALID_MCP_SQL_IDENTIFIER = "INVALID_MCP_SQL_IDENTIFIER";
	public static final String INVALID_MCP_SQL_BIND_REQUIRED = "INVALID_MCP_SQL_BIND_REQUIRED";
	public static final String TOOL_ARGUMENTS_MUST_BE_OBJECT = "TOOL_ARGUMENTS_MUST_BE_OBJECT";
	public static final String MCP_REPORT_SCHEMA_QUERY_FAILURE = "MCP_REPORT_SCHEMA_QUERY_FAILURE";
	public static final String INVALID_MCP_REPORT_VARIABLE_VALUE = "INVALID_MCP_REPORT_VARIABLE_VALUE";
	public static final String MCP_DUPLICATE_TOOL_NAME = "MCP_DUPLICATE_TOOL_NAME";
	public static final String MCP_REPORT_SOURCE_POOL = "MCP_REPORT_SOURCE_POOL";
	public static final String NO_JOBS_FOUND_WITH_ID = "NO_JOBS_FOUND_WITH_ID";
	public static final String INVALID_MCP_SQL_ACCESS_OBJECT = "INVALID_MCP_SQL_ACCESS_OBJECT";
	public static final String SCHEMA_INFORMATION_FILTER_ARGUMENT_DESCRIPTION = "SCHEMA_INFORMATION_FILTER_ARGUMENT_DESCRIPTION";
	public static final String INVALID_CONTEXT_RETRIEVE_ARGUMENTS = "INVALID_CONTEXT_RETRIEVE_ARGUMENTS";
	public static final String DATABASE_LIST_DATABASE_NAME_OUTPUT_DESCRIPTION = "DATABASE_LIST_DATABASE_NAME_OUTPUT_DESCRIPTION";
	public static final String SCHEMA_INFORMATION_OBJECTS_LIST_ARGUMENT_DESCRIPTION = "SCHEMA_INFORMATION_OBJECTS_LIST_ARGUMENT_DESCRIPTION";
	public static final String CUSTOM_SQL_BIND_WARNING = "CUSTOM_SQL_BIND_WARNING";
	public static final String CUSTOM_SQL_VARIABLES_ARGUMENT_DESCRIPTION = "CUSTOM_SQL_VARIABLES_ARGUMENT_DESCRIPTION";
	public static final String DATABASE_LIST_DATABASE_DESCRIPTION_OUTPUT_DESCRIPTION = "DATABASE_LIST_DATABASE_DESCRIPTION_OUTPUT_DESCRIPTION";
	public static final String MCP_INIT_SHARED_CONTEXT = "MCP_INIT_SHARED_CONTEXT";
	public static final String ONLY_SELECT_ALLOWED = "ONLY_SELECT_ALLOWED";
	public static final String INVALID_MCP_SQL_BIND_DUPLICATE = "INVALID_MCP_SQL_BIND_DUPLICATE";
	public static final String MCP_JWT_PROFILE_ISSUER_SETTING_DESCRIPTION = "MCP_JWT_PROFILE_ISSUER_SETTING_DESCRIPTION";
	public static final String INVALID_MCP_SQL_BIND_DATABASE_RESERVED = "INVALID_MCP_SQL_BIND_DATABASE_RESERVED";
	public static final String MCP_REPORT_BIND_FAILURE = "MCP_REPORT_BIND_FAILURE";
	public static final String DATABASE_LIST_MODEL_ARGUMENT_DESCRIPTION = "DATABASE_LIST_MODEL_ARGUMENT_DESCRIPTION";
	public static final String INVALID_MCP_SQL_VARIABLES_UNIQUE = "INVALID_MCP_SQL_VARIABLES_UNIQUE";
	public static final String INVALID_MCP_SQL_DEFINITION_REQUIRED = "INVALID_MCP_SQL_DEFINITION_REQUIRED";
	public static final String SQL_RUN_SQL_ARGUMENT_DESCRIPTION = "SQL_RUN_SQL_ARGUMENT_DESCRIPTION";
	public static final String MCP_REPORT_SQL_HEADING = "MCP_REPORT_SQL_HEADING";
	public static final String SCHEMA_INFORMATION_TOOL_DESCRIPTION = "SCHEMA_INFORMATION_TOOL_DESCRIPTION";
	public static final String CUSTOM_SQL_AUTHORIZATION_FAILED = "CUSTOM_SQL_AUTHORIZATION_FAILED";
	public static final String MCP_REPORT_ID_ARGUMENT_DESCRIPTION = "MCP_REPORT_ID_ARGUMENT_DESCRIPTION";
	public static final String CUSTOM_SQL_STATEMENT_RESTRICTED = "CUSTOM_SQL_STATEMENT_RESTRICTED";
	public static final String MCP_FEATURE_SETTING_DESCRIPTION = "MCP_FEATURE_SETTING_DESCRIPTION";
	public static final String CUSTOM_SQL_SCAN_FAILURE = "CUSTOM_SQL_SCAN_FAILURE";
	public static final String MISSING_TOOL_NAME = "MISSING_TOOL_NAME";
	public static final String MCP_REPORT_LIST_FAILURE = "MCP_REPORT_LIST_FAILURE";
	public static final String MCP_REPORT_LIST_DESCRIPTION = "MCP_REPORT_LIST_DESCRIPTION";
	public static final String TOOL_ARGUMENT_TYPE = "TOOL_ARGUMENT_TYPE";
	public static final String SCHEMA_INFORMATION_DATABASE_ARGUMENT_DESCRIPTION = "SCHEMA_INFORMATION_DATABASE_ARGUMENT_DESCRIPTION";
	public static final String MCP_REPORT_VARIABLE_NAME_ARGUMENT_DESCRIPTION = "MCP_REPORT_VARIABLE_NAME_ARGUMENT_DESCRIPTION";
	public static final String INVALID_REQUEST = "INVALID_REQUEST";
	public static final String MCP_ROLE_SETTING_DESCRIPTION = "MCP_ROLE_SETTING_DESCRIPTION";
	public static final String MCP_TOOL_EXECUTION_SEVERE = "MCP_TOOL_EXECUTION_SEVERE";
	public static final String DATABASE_LIST_SHOW_DETAILS_ARGUMENT_DESCRIPTION = "DATABASE_LIST_SHOW_DETAILS_ARGUMENT_DESCRIPTION";
	public static final String DATABASE_LIST_DATABASES_OUTPUT_DESCRIPTION = "DATABASE_LIST_DATABASES_OUTPUT_DESCRIPTION";
	public static final String MCP_INIT_START = "MCP_INIT_START";
	public static final String SQL_RUN_EXECUTION_FAILURE = "SQL_RUN_EXECUTION_FAILURE";
	public static final String INVALID_MCP_SQL_BIND_JSON_TYPE = "INVALID_MCP_SQL_BIND_JSON_TYPE";
	public static final String MCP_REPORT_RESULTS_HEADING = "MCP_REPORT_RESULTS_HEADING";
	public static final String MCP_JWT_PROFILE_AUTHORIZATION_SERVER_URL_SETTING_DESCRIPTION = "MCP_JWT_PROFILE_AUTHORIZATION_SERVER_URL_SETTING_DESCRIPTION";

	/**
	 * Base name handed to ResourceBundle, which searches this class's loader for
	 * oracle/dbtools/ords/mcp/McpMessages as a class or a .properties file, plus locale-suffixed
	 * variants such as McpMessages_fr. The trailing marker tells string-externalization tooling to
	 * leave this literal alone.
	 */
	private static final String BUNDLE_NAME = "oracle.dbtools.ords.mcp.McpMessages"; //$NON-NLS-1$

	/**
	 * Created during static initialization, which also loads m_bundle. If no bundle exists under
	 * BUNDLE_NAME, the MissingResourceException surfaces as an ExceptionInInitializerError, and
	 * every later use of the class fails with NoClassDefFoundError. BUNDLE_NAME is a compile-time
	 * constant, so it already has its value when this initializer runs.
	 */
	private static final McpMessages INSTANCE = new McpMessages();

	/**
	 * Bound to Locale.getDefault() once, at class initialization. Changing the default locale
	 * later does not affect getString, format or getInteger; use getBundle(Locale) for another
	 * locale. Passing this class's own loader keeps the lookup working where the thread context
	 * loader differs.
	 */
	private final ResourceBundle m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), McpMessages.class.getClassLoader());

	/**
	 * Private so that INSTANCE is the only instance and m_bundle is loaded exactly once.
	 */
	private McpMessages()
	{
	}

	/**
	 * The explicit empty array selects the varargs overload. Writing from(messageId) here would
	 * resolve back to this same method, because Java prefers the non-varargs match, and it would
	 * recurse without end.
	 */
	public static TranslatableMessage from(String messageId)
	{
		return from(messageId, new Object[0]);
	}

	public static TranslatableMessage from(String messageId, Object... arguments)
	{
		// No bundle lookup happens here, so an unknown messageId is not detected at this point.
		// The message carries this class and the key, and resolving and formatting the text is
		// left to TranslatableMessage. The arguments array is passed on as received.
		return new TranslatableMessage(McpMessages.class, messageId, "", arguments);
	}

	/**
	 * Returns the raw bundle text with no placeholder substitution, so any {0} markers stay
	 * literal. A null key is passed straight to ResourceBundle.getString, which throws
	 * NullPointerException, and this catch does not handle it.
	 */
	protected String getStringImpl(String key)
	{
		try
		{
			return m_bundle.getString(key);
		}
		catch (MissingResourceException e)
		{
			// A missing key yields its name between exclamation marks; for example, a missing
			// "UNKNOWN_TOOL" comes back as "!UNKNOWN_TOOL!". The leading char concatenates as text
			// because key is a String.
			return '!' + key + '!';			
		}		
    }

	/**
	 * Static entry point for an unformatted lookup against the default-locale bundle held by
	 * INSTANCE.
	 */
	public static String getString(String key)
	{
		return INSTANCE.getStringImpl(key);
	}

	/**
	 * Alias of getString with identical results, including the exclamation-mark marker for a
	 * missing key.
	 */
	public static String get(String key)
	{
		return getString(key);
	}

	/**
	 * Looks up the pattern, then substitutes arguments by position. For a pattern such as "Tool
	 * {0} failed: {1}" with arguments "x" and "boom", the result is "Tool x failed: boom". Extra
	 * arguments are ignored, and an index with no argument stays as literal "{1}". Because
	 * MessageFormat treats a single quote as an escape, an apostrophe in bundle text must be
	 * doubled, or the text after it is copied without substitution. A malformed pattern raises
	 * IllegalArgumentException, which this method does not catch. Numbers and dates are formatted
	 * with the default format locale.
	 */
	protected String formatImpl(String key, Object... arguments)
	{
		try
		{
			return MessageFormat.format(m_bundle.getString(key), arguments);
		}
		catch (MissingResourceException e)
		{
			// The missing-key marker drops the arguments entirely, so their values do not appear
			// in the returned text.
			return '!' + key + '!';			
		}
	}

	/**
	 * Static entry point; the arguments go straight to MessageFormat through formatImpl.
	 */
	public static String format(String key, Object... arguments)
	{
		return INSTANCE.formatImpl(key, arguments);
	}

	/**
	 * Reads the entry as text, then converts it to an Integer. Because a missing key returns
	 * "!KEY!" rather than throwing, that marker reaches Integer.valueOf and fails with
	 * NumberFormatException. Unlike getString and format, this lookup therefore surfaces a missing
	 * key to the caller.
	 */
	public final Integer getIntegerImpl(String key)
	{
		String s = getStringImpl(key);
		// A value that is exactly one letter is taken as that character's code rather than parsed,
		// so "A" gives 65 and "é" gives 233, since Character.isLetter also accepts non-ASCII
		// letters. A single digit such as "7" is not a letter, so it falls through and parses as
		// 7.
		if (s.length() == 1 && Character.isLetter(s.charAt(0)))
			return new Integer(s.charAt(0));
		// Parses as signed decimal, so "+12" and "-3" are accepted. Surrounding whitespace or
		// other text throws NumberFormatException.
		return Integer.valueOf(s);
	}

	/**
	 * Static entry point that passes through any NumberFormatException raised by getIntegerImpl.
	 */
	public static Integer getInteger(String key)
	{
		return INSTANCE.getIntegerImpl(key);
	}

	/**
	 * Performs a fresh lookup for the requested locale, treating null as the current default
	 * locale, and does not replace the bundle cached in INSTANCE. ResourceBundle falls back from
	 * an unavailable locale to the default locale and then to the base bundle, and it caches the
	 * bundles it loads.
	 */
	public static ResourceBundle getBundle(Locale locale)
	{
		return ResourceBundle.getBundle(BUNDLE_NAME, locale == null ? Locale.getDefault() : locale, McpMessages.class.getClassLoader());
	}

	/**
	 * Returns the bundle fixed at class initialization, the same one getString, format and
	 * getInteger read. Its locale does not follow later changes to the default locale.
	 */
	public static ResourceBundle getBundle()
	{
		return INSTANCE.m_bundle;
	}
}
