/*
 * Looks up localized text for the HTTP layer in one resource bundle and turns it into strings,
 * formatted messages, integers or deferred translatable messages. A single instance, created when
 * the class loads, holds the bundle for the default locale at that moment, and every static
 * accessor except from and getBundle(Locale) reads through it. A key missing from the bundle comes
 * back as the key wrapped in exclamation marks, so the text shows up visibly rather than failing.
 * The string constants at the end are the bundle keys that callers pass in.
 */
package oracle.dbtools.http;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * All data contained in the resource bundle can be accessed.
 */
public class HttpMessages {

	/**
	 * Base name of the properties bundle, resolved through this class's own class loader in both
	 * the constructor and getBundle(Locale).
	 */
	private static final String BUNDLE_NAME = "oracle.dbtools.http.HttpMessages"; //$NON-NLS-1$

	/**
	 * Built during class initialization, so the bundle load in the constructor happens once, on
	 * first use of the class.
	 */
	private static final HttpMessages INSTANCE = new HttpMessages();

	private final ResourceBundle m_bundle;

	/**
	 * Private so that INSTANCE stays the only holder of the default-locale bundle.
	 */
	private HttpMessages() {
		m_bundle = ResourceBundle.getBundle(HttpMessages.BUNDLE_NAME, Locale.getDefault(), HttpMessages.class.getClassLoader());
	}

	/**
	 * Passes an empty argument array so both overloads build the message the same way.
	 */
	public static TranslatableMessage from(final String messageId) {
		return from(messageId, new Object[0]);
	}

	/**
	 * Only records the owning class, key and arguments; the text is not looked up here, so no
	 * bundle access happens at this point.
	 */
	public static TranslatableMessage from(final String messageId, final Object... arguments) {
		return new TranslatableMessage(HttpMessages.class, messageId, "", arguments);
	}

	protected String getStringImpl(final String key) {
		try {
			return m_bundle.getString(key);
		} catch (MissingResourceException e) {
			// For a missing key "Foo" this yields "!Foo!", which keeps the problem visible in
			// output instead of throwing.
			return '!' + key + '!';
		}
	}

	public static String getString(final String key) {
		return INSTANCE.getStringImpl(key);
	}
	
  public static String get(final String key) {
        return getString(key);
    }

	protected String formatImpl(final String key, final Object... arguments) {
		try {
			// The bundle text is used as a MessageFormat pattern, so {0}, {1} and so on are
			// replaced by the arguments in order, and a literal apostrophe in the text must be
			// doubled.
			return MessageFormat.format(m_bundle.getString(key), arguments);
		} catch (MissingResourceException e) {
			// Only a missing key is caught; an exception from a malformed pattern still reaches
			// the caller.
			return '!' + key + '!';
		}
	}

	public static String format(final String key, final Object... arguments) {
		return INSTANCE.formatImpl(key, arguments);
	}

	/**
	 * Turns a bundle value into a number, treating a lone letter as a character code rather than
	 * digits.
	 */
	public final Integer getIntegerImpl(final String key)
  {
    String s = getStringImpl(key);
    // A one-letter value such as "A" becomes its char code, 65; anything else, including the
    // "!key!" text for a missing key, goes to Integer.valueOf and throws NumberFormatException
    // unless it is a decimal integer.
    if (s.length() == 1 && Character.isLetter(s.charAt(0)))
      return new Integer(s.charAt(0));
    else
      return Integer.valueOf(s);
  }

	public static Integer getInteger(final String key) {
		return INSTANCE.getIntegerImpl(key);
	}

	/**
	 * Loads a bundle for the requested locale on each call instead of using the cached instance; a
	 * null locale falls back to the current default.
	 */
	public static ResourceBundle getBundle(final Locale locale) {
		return ResourceBundle.getBundle(HttpMessages.BUNDLE_NAME, locale != null ? locale : Locale.getDefault(), HttpMessages.class.getClassLoader());
	}

  public static ResourceBundle getBundle() {
        // Returns the bundle chosen at class initialization, so a later change of the default
        // locale is not reflected here.
        return INSTANCE.m_bundle;
  }
  
  /**
   * Each constant's value is the bundle key it names; pass these to getString, format or from
   * instead of literal keys.
   */
  public static final String HOST_HEADER_FILTER_LIST_DESCRIPTION = "HOST_HEADER_FILTER_LIST_DESCRIPTION";
  public static final String DatabaseLimitExceeded = "DatabaseLimitExceeded";
  public static final String ERROR_RESPONSEFORMAT_DESCRIPTION = "ERROR_RESPONSEFORMAT_DESCRIPTION";
  public static final String EXTERNAL_SESSION_ALLOWED_ORIGINS_DESCRIPTION = "EXTERNAL_SESSION_ALLOWED_ORIGINS_DESCRIPTION";
  public static final String SECURITY_VERIFYSSL_DESCRIPTION = "SECURITY_VERIFYSSL_DESCRIPTION";
  public static final String EXTERNAL_MAPPING_PREFIX_DESCRIPTION = "EXTERNAL_MAPPING_PREFIX_DESCRIPTION";
  public static final String PathSyntaxError = "PathSyntaxError";
  public static final String TRACE_HEADER_DESCRIPTION = "TRACE_HEADER_DESCRIPTION";
  public static final String HTTPS_HEADER_CHECK_DESCRIPTION = "HTTPS_HEADER_CHECK_DESCRIPTION";
  public static final String ACLFilterNotPassed = "ACLFilterNotPassed";
  public static final String PRINT_OWA_DEBUG_DESCRIPTION = "PRINT_OWA_DEBUG_DESCRIPTION";
  public static final String GATEWAY_TIMEOUT = "GATEWAY_TIMEOUT";
  public static final String DispatcherHookException = "DispatcherHookException";
  public static final String InsecureTransport = "InsecureTransport";
  public static final String DisabledService = "DisabledService";
  public static final String InvalidContentType = "InvalidContentType";
  public static final String Unsuported_CORS = "Unsuported_CORS";
  public static final String PRINT_DEBUG_DESCRIPTION = "PRINT_DEBUG_DESCRIPTION";
  public static final String InvalidContent = "InvalidContent";
  public static final String ResourceNotFound = "ResourceNotFound";
  /**
   * The underscore in the constant name stands for the dot in the key, since a Java identifier
   * cannot contain one.
   */
  public static final String ForwardedRequests_InvalidLocation = "ForwardedRequests.InvalidLocation";
  public static final String FORWARD_ERROR_DESCRIPTION = "FORWARD_ERROR_DESCRIPTION";
  public static final String SERVICE_WORKER_ALLOWED_POLICY_DESCRIPTION = "SERVICE_WORKER_ALLOWED_POLICY_DESCRIPTION";
  public static final String GENERIC_ERROR_REASON = "GENERIC_ERROR_REASON";
  public static final String CSRFTokenError = "CSRFTokenError";
  public static final String MissingContentType = "MissingContentType";
  public static final String UnexpectedError = "UnexpectedError";
  public static final String COOKIE_NAME_FILTER_LIST_DESCRIPTION = "COOKIE_NAME_FILTER_LIST_DESCRIPTION";
  public static final String FORWARD_ERROR_TITLE = "FORWARD_ERROR_TITLE";
  public static final String HostHeaderFilterNotPassed = "HostHeaderFilterNotPassed";
  public static final String AmbiguousPathTemplate = "AmbiguousPathTemplate";
  public static final String URISyntaxException = "URISyntaxException";
  /**
   * As above, the JSONPayload_n constants map to the dotted keys JSONPayload.n.
   */
  public static final String JSONPayload_3 = "JSONPayload.3";
  public static final String JSONPayload_2 = "JSONPayload.2";
  public static final String JSONPayload_1 = "JSONPayload.1";
  public static final String JSONPayload_0 = "JSONPayload.0";
  public static final String ERROR_EXTERNALPATH_DESCRIPTION = "ERROR_EXTERNALPATH_DESCRIPTION";
  public static final String ValidationFailed = "ValidationFailed";
  public static final String CORSAccessDenied = "CORSAccessDenied";
  public static final String CSRFError = "CSRFError";
  public static final String InvalidCursorError = "InvalidCursorError";
  public static final String MaxSessionsExceeded = "MaxSessionsExceeded";
  public static final String ContentInfected = "ContentInfected";
  public static final String EXTERNAL_HOST_MAPPING_HEADER_DESCRIPTION = "EXTERNAL_HOST_MAPPING_HEADER_DESCRIPTION";
  public static final String DatabaseSessionClosed = "DatabaseSessionClosed";
  public static final String IllegalContentType = "IllegalContentType";
  public static final String COOKIE_VALUE_FILTER_LIST_DESCRIPTION = "COOKIE_VALUE_FILTER_LIST_DESCRIPTION";
  public static final String IllegalCharacters = "IllegalCharacters";
}
