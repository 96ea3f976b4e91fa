/*
 * Declares the HTTP-layer configuration keys as public string constants and defines each key once
 * as a private ConfigurationSetting. Each setting is built through the fluent setting() builder,
 * which records its default value or enum type, a localized description from HttpMessages, a
 * documentation status, and the global and override flags. The @Named annotation on each private
 * field ties the definition to its public key, so other code refers only to the string constants.
 * The fields are not referenced inside this class.
 */
package oracle.dbtools.http.settings;

import static oracle.dbtools.plugin.api.conf.ConfigurationSetting.setting;
import static oracle.dbtools.plugin.api.conf.ConfigurationStatus.DOCUMENTED;
import static oracle.dbtools.plugin.api.conf.ConfigurationStatus.UNDOCUMENTED;

import jakarta.inject.Named;

import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.ErrorResponseFormat;
import oracle.dbtools.http.secure.ServiceWorkerAllowedPolicy;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public abstract class HttpSettings {

	/**
	 * The private constructor together with the abstract modifier means the class is never
	 * instantiated or subclassed; all of its members are static.
	 */
	private HttpSettings() {}

	public static final String ERROR_EXTERNAL_PATH              = "error.externalPath";
	public static final String ERROR_RESPONSE_FORMAT            = "error.responseFormat";
	public static final String EXTERNAL_ACCESS_VALIDATED_HEADER = "security.externalAccessValidatedHeader";
	public static final String EXTERNAL_HOST_MAPPING_HEADER     = "security.externalHostMappingHeader";
	public static final String EXTERNAL_MAPPING_PREFIX          = "security.externalMappingPathPrefix";
	/**
	 * Keys marked deprecated for removal still have undocumented setting definitions below, so
	 * configurations that use them are still accepted for now.
	 */
	@Deprecated(since = "26.1.1", forRemoval = true)
	public static final String EXTERNAL_ROLES_HEADER            = "security.externalRolesHeader";
	public static final String EXTERNAL_SESSION_ALLOWED_ORIGINS = "security.externalSessionTrustedOrigins";
	@Deprecated(since = "26.1.1", forRemoval = true)
	public static final String EXTERNAL_UNAUTHENTICATED_USER    = "security.externalUnauthenticatedUser";
	@Deprecated(since = "26.1.1", forRemoval = true)
	public static final String EXTERNAL_USER_HEADER             = "security.externalUserHeader";
	public static final String FORCE_HTTPS                      = "security.forceHTTPS";
	public static final String HTTPS_HEADER_CHECK               = "security.httpsHeaderCheck";
	public static final String PRINT_DEBUG_TO_SCREEN            = "debug.printDebugToScreen";
	public static final String DYNAMIC_ALLOWED_ORIGINS_PROPERTY = "dynamic.allowed.origins.baas";
	public static final String PRINT_OWA_DEBUG_TO_SCREEN        = "debug.printOWADebug";
	public static final String VERIFY_SSL                       = "security.verifySSL";
	public static final String REQUEST_TRACE_HEADER             = "request.traceHeaderName";
	public static final String BASIC_REALM                      = "security.basic.realm";
	public static final String HOST_HEADER_FILTER_LIST			= "security.host.headers";
	public static final String SERVICE_WORKER_ALLOWED_POLICY    = "security.serviceWorkerAllowed";
	public static final String COOKIE_NAME_FILTER_LIST          = "http.cookie.filter";
	public static final String COOKIE_VALUE_FILTER_LIST         = "http.cookie.filter.byValue";

	/**
	 * Unlike the dotted keys above, these are header names and default values that are not
	 * settings themselves; the request id name is the default for the trace header setting, and
	 * the empty string is the default for the dynamic allowed origins setting.
	 */
	public static final String ORDS_DEBUG_HEADER_NAME           = "X-ORDS_DEBUG";
	public static final String ORDS_GRAPHQL_HEADER_NAME         = "X-ORDS_GRAPHL";
	public static final String ORDS_DEFAULT_REQUEST_HEADER_NAME = "Request-Id";
	public static final String ORDS_DEFAULT_DYNAMIC_ALLOWED_ORIGINS = "";

	/**
	 * Built with no default value, so unless it is configured there is no external error path.
	 */
	@Named(ERROR_EXTERNAL_PATH)
	private static final ConfigurationSetting _ERROR_EXTERNAL_PATH = setting().description(HttpMessages.from("ERROR_EXTERNALPATH_DESCRIPTION")).global(true).build();

	/**
	 * The enum class is passed alongside the default AUTO, so values are given as
	 * ErrorResponseFormat constants.
	 */
	@Named(ERROR_RESPONSE_FORMAT)
	private static final ConfigurationSetting _ERROR_RESPONSE_FORMAT = setting(ErrorResponseFormat.class, ErrorResponseFormat.AUTO, HttpMessages.from("ERROR_RESPONSEFORMAT_DESCRIPTION")).modify().global(true).build();

	/**
	 * Undocumented and with no default, so this header is only used when it is configured
	 * explicitly.
	 */
	@Named(EXTERNAL_ACCESS_VALIDATED_HEADER)
	private static final ConfigurationSetting _EXTERNAL_ACCESS_VALIDATED_HEADER = setting().global(true).status(UNDOCUMENTED).build();

	@Named(EXTERNAL_HOST_MAPPING_HEADER)
	private static final ConfigurationSetting _EXTERNAL_HOST_MAPPING_HEADER = setting().global(true).description(HttpMessages.from("EXTERNAL_HOST_MAPPING_HEADER_DESCRIPTION")).build();

	@Named(EXTERNAL_MAPPING_PREFIX)
	private static final ConfigurationSetting _EXTERNAL_ROUTE_MAPPING = setting().global(true).description(HttpMessages.from("EXTERNAL_MAPPING_PREFIX_DESCRIPTION")).build();

	@Named(EXTERNAL_ROLES_HEADER)
	private static final ConfigurationSetting _EXTERNAL_ROLES_HEADER = setting().global(true).status(UNDOCUMENTED).build();

	@Named(EXTERNAL_SESSION_ALLOWED_ORIGINS)
	private static final ConfigurationSetting _EXTERNAL_SESSION_ALLOWED_ORIGINS = setting().global(true).description(HttpMessages.from("EXTERNAL_SESSION_ALLOWED_ORIGINS_DESCRIPTION")).build();

	@Named(EXTERNAL_UNAUTHENTICATED_USER)
	private static final ConfigurationSetting _EXTERNAL_SESSION_UNAUTHENTICATED_USER = setting().global(true).status(UNDOCUMENTED).build();

	@Named(EXTERNAL_USER_HEADER)
	private static final ConfigurationSetting _EXTERNAL_SESSION_USER_HEADER = setting().global(true).status(UNDOCUMENTED).build();

	/**
	 * The boolean default false gives this setting a boolean type; it is global but left out of
	 * the documented settings.
	 */
	@Named(FORCE_HTTPS)
	private static final ConfigurationSetting _FORCE_HTTPS = setting(false).modify().status(UNDOCUMENTED).global(true).build();

	@Named(HTTPS_HEADER_CHECK)
	private static final ConfigurationSetting _HTTPS_HEADER_CHECK = setting().global(true).description(HttpMessages.from("HTTPS_HEADER_CHECK_DESCRIPTION")).build();

	/**
	 * Both global and overridable, whereas the OWA debug setting below is explicitly non-global.
	 */
	@Named(PRINT_DEBUG_TO_SCREEN)
	private static final ConfigurationSetting _PRINT_DEBUG = setting(false, HttpMessages.from("PRINT_DEBUG_DESCRIPTION")).modify().global(true).override(true).build();

	/**
	 * The default is the empty-string constant declared above, not null.
	 */
	@Named(DYNAMIC_ALLOWED_ORIGINS_PROPERTY)
	private static final ConfigurationSetting _DYNAMIC_ALLOWED_ORIGINS_PROPERTY = setting(ORDS_DEFAULT_DYNAMIC_ALLOWED_ORIGINS).modify().global(true).override(true).status(UNDOCUMENTED).build();

	@Named(PRINT_OWA_DEBUG_TO_SCREEN)
	private static final ConfigurationSetting _PRINT_OWA_DEBUG = setting(false, HttpMessages.from("PRINT_OWA_DEBUG_DESCRIPTION")).modify().global(false).override(true).build();

	/**
	 * The default true means this verification stays on unless it is configured off.
	 */
	@Named(VERIFY_SSL)
	private static final ConfigurationSetting _VERIFY_SSL = setting(true, HttpMessages.from("SECURITY_VERIFYSSL_DESCRIPTION")).modify().global(true).build();

	/**
	 * Only the status is set here: there is no default, no description and no global flag, unlike
	 * every other setting in this class.
	 */
	@Named(BASIC_REALM)
	private static final ConfigurationSetting _BASIC_REALM = setting().status(DOCUMENTED).build();

	/**
	 * The default header name comes from the constant declared above, so changing that constant
	 * changes this default.
	 */
	@Named(REQUEST_TRACE_HEADER)
	private static final ConfigurationSetting _REQUEST_TRACE_HEADER = setting(ORDS_DEFAULT_REQUEST_HEADER_NAME, HttpMessages.from("TRACE_HEADER_DESCRIPTION")).modify().global(true).build();

	/**
	 * The two cookie filter settings are overridable but, unlike most settings here, not marked
	 * global.
	 */
	@Named(COOKIE_NAME_FILTER_LIST)
	private static final ConfigurationSetting _COOKIE_NAME_FILTER_LIST = setting().description(HttpMessages.from("COOKIE_NAME_FILTER_LIST_DESCRIPTION")).override(true).build();

	@Named(COOKIE_VALUE_FILTER_LIST)
	private static final ConfigurationSetting _COOKIE_VALUE_FILTER_LIST = setting().description(HttpMessages.from("COOKIE_VALUE_FILTER_LIST_DESCRIPTION")).override(true).build();

	/**
	 * Override is set to false explicitly, in contrast to the overridable settings.
	 */
	@Named(HOST_HEADER_FILTER_LIST)
	private static final ConfigurationSetting _HOST_HEADER_FILTER_LIST = setting().global(true).description(HttpMessages.from("HOST_HEADER_FILTER_LIST_DESCRIPTION")).override(false).build();
	
	/**
	 * Typed by the policy enum with OFF as the default, so a value is only sent when it is
	 * configured.
	 */
	@Named(SERVICE_WORKER_ALLOWED_POLICY)
	private static final ConfigurationSetting _SERVICE_WORKER_ALLOWED_POLICY = setting(ServiceWorkerAllowedPolicy.class, ServiceWorkerAllowedPolicy.OFF, HttpMessages.from("SERVICE_WORKER_ALLOWED_POLICY_DESCRIPTION")).modify().global(true).build();
}
