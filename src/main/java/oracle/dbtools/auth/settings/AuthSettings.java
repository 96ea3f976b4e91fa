package oracle.dbtools.auth.settings;

import jakarta.inject.Named;

import java.util.concurrent.TimeUnit;

import static oracle.dbtools.auth.AuthMessages.from;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.ConfigurationStatus;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Provides static constants for Authentication settings.
 */
@Provides
public abstract class AuthSettings {

	/**
	 * Both the private constructor and the abstract modifier stop instances; the class only holds
	 * keys, defaults and setting definitions.
	 */
	private AuthSettings() {
		// prevents instantiation
	}

	/** The key used to encrypt credentials. */
	public static final String ENCRYPTION_KEY = "security.crypto.enc.password";

	/** The time a user gets locked out for. */
	public static final String LOCK_TIME = "security.credentials.lock.time";

	/** The key used to calculate MAC for credentials. */
	public static final String MAC_KEY = "security.crypto.mac.password";

	/** The REST Data Services deployment secret used to sign & verify session cookies */
	public static final String SECURITY_SESSION_COOKIE_DEPLOYMENT_SECRET = "security.session.cookie.deploymentSecret";

	/** The version of the REST Data Services session cookie key used to sign & verify session cookies */
	public static final String SECURITY_SESSION_COOKIE_KEY_VERSION = "security.session.cookie.keyVersion";

	/** Maximum number of authentication attempts */
	public static final String MAX_ATTEMPTS = "security.credentials.attempts";

	/** Auth file - path to file containing credentials. */
	public static final String SECURITY_FILE_CREDENTIALS = "security.credentials.file";

	/** The JWT public key. */
	public static final String SECURITY_JWT_PUBLICKEY = "security.jwt.publicKey";

	/** Specifies if the JWT profile should be enabled. */
	public static final String SECURITY_JWT_PROFILE_ENABLED = "security.jwt.profile.enabled";

	/** Specifies if the DeepSec feature is enabled. */
	public final static String SECURITY_JWT_PROFILE_DEEPSEC_ENABLED = "security.jwt.profile.deepsec.enabled";

	/** Specifies the DeepSec mode: disabled, pool or schema. */
	public final static String SECURITY_JWT_PROFILE_DEEPSEC_MODE = "security.jwt.profile.deepsec.mode";

	/** Allowed JWT scopes. */
	public final static String SECURITY_JWT_ALLOWED_SCOPES = "security.jwt.profile.allowed.scopes";

	/** Allowed JWT roles. */
	public final static String SECURITY_JWT_ALLOWED_ROLES = "security.jwt.profile.allowed.roles";

	/** Maximum allowed time difference between a token generation and verification. */
	public final static String SECURITY_JWT_ALLOWED_SKEW = "security.jwt.allowed.skew";

	/** Maximum allowed token age. */
	public final static String SECURITY_JWT_ALLOWED_AGE = "security.jwt.allowed.age";

	/**
	 * The maximum size of the jwkset - default is {@link #DEFAULT_JWKS_MAX_SIZE}
	 */
	public final static String SECURITY_JWKS_MAX_SIZE = "security.jwks.size";

	/**
	 * The connection timeout for JWK requests. - default is
	 * {@link #DEFAULT_JWKS_CONNECTION_TIMEOUT}
	 */
	public final static String SECURITY_JWKS_CONNECTION_TIMEOUT = "security.jwks.connection.timeout";

	/**
	 * The read timeout for JWK requests. - default is
	 * {@link #DEFAULT_JWKS_READ_TIMEOUT}
	 */
	public final static String SECURITY_JWKS_READ_TIMEOUT = "security.jwks.read.timeout";

	/**
	 * The minimum interval between refresh of jwkset when a required key id is not found
	 */
	public final static String JWKS_MIN_INTERVAL = "security.jwks.refresh.interval";

	/** Specifies if the PAR (Pushed Authorization Request) should be enabled */
	public static final String SECURITY_PAR_ENABLED = "security.par.enabled";
	/**
	 * The token endpoint URL of the AS used for DeepSec database access token
	 * redemption.
	 */
	public static final String SECURITY_DEEPSEC_RUNTIME_DB_ACCESS_TOKEN_ENDPOINT = "security.jwt.profile.db.access.token.endpoint";

	/**
	 * Client id for DeepSec database access token redemption.
	 */
	public static final String SECURITY_DEEPSEC_RUNTIME_DB_ACCESS_CLIENT_ID = "security.jwt.profile.db.access.client.id";

	/**
	 * Client secret for DeepSec database access token redemption.
	 */
	public static final String SECURITY_DEEPSEC_RUNTIME_DB_ACCESS_CLIENT_SECRET = "security.jwt.profile.db.access.client.secret";

	/**
	 * Scope for DeepSec database access token redemption.
	 */
	public static final String SECURITY_DEEPSEC_RUNTIME_DB_ACCESS_SCOPE = "security.jwt.profile.db.access.scope";

	/** The header containing the SSO principal */
	public static final String SECURITY_SSO_PRINCIPAL = "security.sso.principalHeader";

	/** The header containing the SSO users */
	public static final String SECURITY_SSO_USERS = "security.sso.usersHeader";

	/** Redirect to this location if login cannot be completed */
	public static final String SECURITY_SSO_REDIRECT = "security.sso.redirect";

	/** The SSO sign out setting */
	public static final String SECURITY_SSO_SIGN_OUT = "security.sso.sign.out";

	/** URLs from which REST Data Services may download JWKS */
	public static final String SECURITY_JWKS_ALLOWED_URLS = "security.jwks.allowed.urls";

	/** Specifies the issuer name for the JWT profile.  Used in JWT Profile pool mode */
	public static final String POOL_LEVEL_JWT_PROFILE_ISSUER = "security.jwt.profile.issuer";

	/** Specifies the audience name for the JWT profile.  Used in JWT Profile pool mode */
	public static final String POOL_LEVEL_JWT_PROFILE_AUDIENCE = "security.jwt.profile.audience";

	/** Specifies the JWK URL for the JWT profile.  Used in JWT Profile pool mode */
	public static final String POOL_LEVEL_JWT_PROFILE_JWK_URL = "security.jwt.profile.jwk.url";

	/** Specifies the role claim name for the JWT profile.  Used in JWT Profile pool mode */
	public static final String POOL_LEVEL_JWT_PROFILE_ROLE_CLAIM_NAME = "security.jwt.profile.role.claim.name";

	/** Specifies the authorization server URL for the JWT profile.  Used in JWT Profile pool mode */
	public static final String POOL_LEVEL_JWT_PROFILE_AUTHORIZATION_SERVER_URL = "security.jwt.profile.authorization.server.url";

	/** Controls the JWT profile mode. (default schema) */
	public static final String SECURITY_JWT_PROFILE_MODE = "security.jwt.profile.mode";

	/**
	 * The defaults are boxed so they can be passed straight to
	 * ConfigurationSetting.setting(default, description), which takes the default's type from the
	 * value. With this default the JWT profile is on unless a pool turns it off.
	 */
	public static final Boolean DEFAULT_JWT_PROFILE_ENABLED = true;

	/**
	 * This default and DEFAULT_JWT_PROFILE_DEEPSEC_MODE both leave DeepSec off, so changing one
	 * alone does not turn DeepSec on by default.
	 */
	public final static Boolean DEFAULT_JWT_PROFILE_DEEPSEC_ENABLED = false;

	/**
	 * Its type is the enum, so the matching setting passes DeepSecMode.class, which ties accepted
	 * values to DeepSecMode. Adding a mode there changes what this setting accepts.
	 */
	public final static DeepSecMode DEFAULT_JWT_PROFILE_DEEPSEC_MODE = DeepSecMode.DISABLED;

	/**
	 * Boolean.TRUE and the autoboxed true in DEFAULT_JWT_PROFILE_ENABLED give the same value. PAR
	 * is on unless turned off.
	 */
	public final static Boolean DEFAULT_PAR_ENABLED = Boolean.TRUE;

    /**
     * default maximum size of jwkset
     */
    public final static int DEFAULT_JWKS_MAX_SIZE = 100000;

    /**
     * default connection timeout for JWK requests
     */
    public final static TimeDuration DEFAULT_JWKS_CONNECTION_TIMEOUT = new TimeDuration(5, TimeUnit.SECONDS);

    /**
     * default read timeout for JWK requests
     */
    public final static TimeDuration DEFAULT_JWKS_READ_TIMEOUT = new TimeDuration(5, TimeUnit.SECONDS);

    /**
     * default skew - allowed difference between token exp and nbf or iat claim and RDS system clock
     */
    public final static TimeDuration DEFAULT_JWT_ALLOWED_SKEW = new TimeDuration(0, TimeUnit.SECONDS);

    /**
     * default JWT maximum age (iat claim - now)
     */
    public final static TimeDuration DEFAULT_JWT_ALLOWED_AGE = TimeDuration.disabled();

    /**
     * Default minimum duration between refresh of jwkset when a required key id is not found
     */
    public final static TimeDuration DEFAULT_JWKS_MIN_INTERVAL = new TimeDuration(10, TimeUnit.SECONDS);

    /**
     * SCHEMA is the default even though JWTProfileMode also has DISABLED. Whether the profile is
     * active by default still depends on DEFAULT_JWT_PROFILE_ENABLED.
     */
    public final static JWTProfileMode DEFAULT_JWT_PROFILE_MODE = JWTProfileMode.SCHEMA;

    /** The key version used to sign & verify REST Data Services session cookies */
    public final static int DEFAULT_SECURITY_SESSION_COOKIE_KEY_VERSION = 1;

	/** The key used to encrypt credentials. */
	@Named(ENCRYPTION_KEY)
	private static final ConfigurationSetting _ENCRYPTION_KEY = //
		ConfigurationSetting.setting() //
			.global(true) //
			.secure(true) //
			.status(ConfigurationStatus.UNDOCUMENTED) //
			.type(TextSecret.class) //
		.build();

	/** The time a user gets locked out for. */
	@Named(LOCK_TIME)
	private static final ConfigurationSetting _LOCK_TIME = //
		ConfigurationSetting.setting(
			new TimeDuration(10, TimeUnit.MINUTES), //
			from("CredentialsLockTimeDescription") //
		) //
			.modify() //
			.global(true) //
		.build();

	/** The key used to calculate MAC for credentials. */
	@Named(MAC_KEY)
	private static final ConfigurationSetting _MAC_KEY = //
		ConfigurationSetting.setting() //
			.global(true) //
			.secure(true) //
			.status(ConfigurationStatus.UNDOCUMENTED) //
			.type(TextSecret.class) //
		.build();

	/** The REST Data Services secret used to sign & verify session cookies */
	@Named(SECURITY_SESSION_COOKIE_DEPLOYMENT_SECRET)
	private static final ConfigurationSetting _SECURITY_SESSION_COOKIE_DEPLOYMENT_SECRET = //
		ConfigurationSetting.setting() //
			.global(true) //
			.secure(true) //
			.status(ConfigurationStatus.UNDOCUMENTED) //
			.type(TextSecret.class) //
		.build();

	/** The version of the REST Data Services session cookie key used to sign & verify session cookies */
	@Named(SECURITY_SESSION_COOKIE_KEY_VERSION)
	private static final ConfigurationSetting _SECURITY_SESSION_COOKIE_KEY_VERSION = //
		ConfigurationSetting.setting(DEFAULT_SECURITY_SESSION_COOKIE_KEY_VERSION) //
			.modify() //
			.global(true) //
			.status(ConfigurationStatus.UNDOCUMENTED) //
		.build();

	/**
	 * Maximum number of authentication attempts a user can make over a period
	 * of time.
	 */
	@Named(MAX_ATTEMPTS)
	private static final ConfigurationSetting _MAX_ATTEMPTS = //
		ConfigurationSetting.setting(-1, //
			from("CredentialsAttemptsDescription") //
		) //
			.modify() //
			.global(true) //
		.build();

	/** Path to file containing credentials. */
	@Named(SECURITY_FILE_CREDENTIALS)
	private static final ConfigurationSetting _SECURITY_FILE_CREDENTIALS = //
		ConfigurationSetting.setting() //
			.description(from("CredentialsFileDescription")) //
			.global(true) //
		.build();

	@Named(SECURITY_JWT_PUBLICKEY)
	private static final ConfigurationSetting _SECURITY_JWT_PUBLICKEY =
			ConfigurationSetting.setting().
				status(ConfigurationStatus.UNDOCUMENTED).build();

	/** The user can enable/disable the JWT profile */
	@Named(SECURITY_JWT_PROFILE_ENABLED)
	private static final ConfigurationSetting _SECURITY_JWT_PROFILE_ENABLED = //
		ConfigurationSetting.setting(
            DEFAULT_JWT_PROFILE_ENABLED, //
			from("JWT_PROFILE_ENABLED") //
		).modify() //
			.global(false) //
		.build();

	/** The user can enable/disable the DeepSec feature */
	@Named(SECURITY_JWT_PROFILE_DEEPSEC_ENABLED)
	private static final ConfigurationSetting _SECURITY_JWT_PROFILE_DEEPSEC_ENABLED = //
		ConfigurationSetting.setting(
            DEFAULT_JWT_PROFILE_DEEPSEC_ENABLED, //
			from("JWT_PROFILE_DEEPSEC_ENABLED") //
		).modify() //
			.global(false) //
			.override(true) //
		.build();

	/** The user can choose the DeepSec mode */
	@Named(SECURITY_JWT_PROFILE_DEEPSEC_MODE)
	private static final ConfigurationSetting _SECURITY_JWT_PROFILE_DEEPSEC_MODE = //
		ConfigurationSetting.setting(
			DeepSecMode.class, //
			DEFAULT_JWT_PROFILE_DEEPSEC_MODE, //
			from("JWT_PROFILE_DEEPSEC_MODE") //
		).modify() //
			.global(false) //
		.build();

	/** Specifies the JWT profile mode */
	@Named(SECURITY_JWT_PROFILE_MODE)
	private static final ConfigurationSetting _SECURITY_JWT_PROFILE_MODE = //
		ConfigurationSetting.setting(
			JWTProfileMode.class, //
			DEFAULT_JWT_PROFILE_MODE, //
			from("JWT_PROFILE_MODE") //
		).modify() //
			.global(false) //
		.build();

	/** The user can specify skew used when checking JWT */
	@Named(SECURITY_JWT_ALLOWED_SKEW)
	private static final ConfigurationSetting _SECURITY_JWT_ALLOWED_SKEW = //
		ConfigurationSetting.setting(
            DEFAULT_JWT_ALLOWED_SKEW, //
			from("JWT_ALLOWED_SKEW") //
		).modify() //
			.global(false) //
		.build();

	/** The user can specify the maximum token age used when checking JWT */
	@Named(SECURITY_JWT_ALLOWED_AGE)
	private static final ConfigurationSetting _SECURITY_JWT_ALLOWED_AGE = //
		ConfigurationSetting.setting(
            DEFAULT_JWT_ALLOWED_AGE, //
			from("JWT_ALLOWED_AGE") //
		).modify() //
			.global(false) //
		.build();

	/** The user can specify the maximum size of the jwkset**/
	@Named(SECURITY_JWKS_MAX_SIZE)
	private static final ConfigurationSetting _SECURITY_JWKS_MAX_SIZE = //
		ConfigurationSetting.setting(
            DEFAULT_JWKS_MAX_SIZE, //
			from("JWKS_MAX_SIZE") //
		).modify() //
			.global(false) //
		.build();

	/** The user can specify the connection timeout for JWK requests.**/
	@Named(SECURITY_JWKS_CONNECTION_TIMEOUT)
	private static final ConfigurationSetting _SECURITY_JWK_CONNECTION_TIMEOUT = //
		ConfigurationSetting.setting(
            DEFAULT_JWKS_CONNECTION_TIMEOUT, //
			from("JWKS_CONNECTION_TIMEOUT") //
		).modify() //
			.global(false) //
		.build();

	/** The user can specify the read timeout for JWK requests.**/
	@Named(SECURITY_JWKS_READ_TIMEOUT)
	private static final ConfigurationSetting _SECURITY_JWK_READ_TIMEOUT = //
		ConfigurationSetting.setting(
            DEFAULT_JWKS_READ_TIMEOUT, //
			from("JWKS_READ_TIMEOUT") //
		).modify() //
			.global(false) //
		.build();

	/** The user can set the minimum interval between jwks refreshes **/
	@Named(JWKS_MIN_INTERVAL)
	private static final ConfigurationSetting _JWKS_MIN_INTERVAL = //
		ConfigurationSetting.setting(
            DEFAULT_JWKS_MIN_INTERVAL, //
			from("JWKS_MIN_INTERVAL") //
		).modify() //
			.global(false) //
		.build();

	/**
	 * This setting has no default value, so when it is unset there is no list of allowed URLs. It
	 * is per pool (global false) and, unlike the scope and role settings, not overridable.
	 */
	@Named(SECURITY_JWKS_ALLOWED_URLS)
	private static final ConfigurationSetting _SECURITY_JWKS_ALLOWED_URLS = //
		ConfigurationSetting.setting() //
			.description(from("JWKS_ALLOWED_URLS")) //
			.global(false) //
		.build();

	/**A user can specify the allowed scopes for their JWT tokens. **/
	@Named(SECURITY_JWT_ALLOWED_SCOPES)
	private static final ConfigurationSetting _SECURITY_JWT_ALLOWED_SCOPES = //
		ConfigurationSetting.setting() //
			.description(from("JWT_PROFILE_ALLOWED_SCOPES")) //
			.status(ConfigurationStatus.DOCUMENTED) //
			.global(false) //
			.override(true) //
		.build();

	/**A user can specify the allowed roles for their JWT tokens. **/
	@Named(SECURITY_JWT_ALLOWED_ROLES)
	private static final ConfigurationSetting _SECURITY_JWT_ALLOWED_ROLES = //
		ConfigurationSetting.setting() //
			.description(from("JWT_PROFILE_ALLOWED_ROLES")) //
			.status(ConfigurationStatus.DOCUMENTED) //
			.global(false) //
			.override(true) //
		.build();

	/**The user can configure the issuer for the JWT profile in POOL mode **/
	@Named(POOL_LEVEL_JWT_PROFILE_ISSUER)
	private static final ConfigurationSetting _SECURITY_POOL_LEVEL_JWT_PROFILE_ISSUER = //
		ConfigurationSetting.setting() //
			.description(from("JWT_PROFILE_ISSUER")) //
			.global(false) //
		.build();

	/**The user can configure the audience for the JWT profile in POOL mode **/
	@Named(POOL_LEVEL_JWT_PROFILE_AUDIENCE)
	private static final ConfigurationSetting _SECURITY_POOL_LEVEL_JWT_PROFILE_AUDIENCE = //
		ConfigurationSetting.setting() //
			.description(from("JWT_PROFILE_AUDIENCE")) //
			.global(false) //
		.build();

	/**The user can configure the JWK URL for the JWT profile in POOL mode **/
	@Named(POOL_LEVEL_JWT_PROFILE_JWK_URL)
	private static final ConfigurationSetting _SECURITY_POOL_LEVEL_JWT_PROFILE_JWK_URL = //
		ConfigurationSetting.setting() //
			.description(from("JWT_PROFILE_JWK_URL")) //
			.global(false) //
		.build();

	/**The user can configure the role claim name for the JWT profile in POOL mode **/
	@Named(POOL_LEVEL_JWT_PROFILE_ROLE_CLAIM_NAME)
	private static final ConfigurationSetting _SECURITY_POOL_LEVEL_JWT_PROFILE_ROLE_CLAIM_NAME = //
		ConfigurationSetting.setting() //
			.description(from("JWT_PROFILE_ROLE_CLAIM")) //
			.global(false) //
		.build();

	/**The user can configure the authorization server URL for the JWT profile in POOL mode **/
	@Named(POOL_LEVEL_JWT_PROFILE_AUTHORIZATION_SERVER_URL)
	private static final ConfigurationSetting _SECURITY_POOL_LEVEL_JWT_PROFILE_AUTHORIZATION_SERVER_URL = //
		ConfigurationSetting.setting() //
			.description(from("JWT_PROFILE_AUTHORIZATION_SERVER_URL")) //
			.global(false) //
		.build();

	/**The user can enable/disable the PAR (Pushed Authorization Request) flow */
	@Named(SECURITY_PAR_ENABLED)
	private static final ConfigurationSetting _SECURITY_PAR_ENABLED = //
		ConfigurationSetting.setting(
			DEFAULT_PAR_ENABLED, //
			from("PAR_ENABLED") //
		).modify() //
			.global(false) //
		.build();

	/** The user can override the DeepSec database access token endpoint */
	@Named(SECURITY_DEEPSEC_RUNTIME_DB_ACCESS_TOKEN_ENDPOINT)
	private static final ConfigurationSetting _SECURITY_DEEPSEC_RUNTIME_DB_ACCESS_TOKEN_ENDPOINT = //
		ConfigurationSetting.setting() //
			.description(from("JWT_PROFILE_DB_ACCESS_TOKEN_ENDPOINT")) //
			.global(false) //
		.build();

	/** The user can override the DeepSec database access client ID */
	@Named(SECURITY_DEEPSEC_RUNTIME_DB_ACCESS_CLIENT_ID)
	private static final ConfigurationSetting _SECURITY_DEEPSEC_RUNTIME_DB_ACCESS_CLIENT_ID = //
		ConfigurationSetting.setting() //
			.description(from("JWT_PROFILE_DB_ACCESS_CLIENT_ID")) //
			.secure(true) //
			.type(TextSecret.class) //
			.global(false) //
		.build();

	/** The user can override the DeepSec database access client secret */
	@Named(SECURITY_DEEPSEC_RUNTIME_DB_ACCESS_CLIENT_SECRET)
	private static final ConfigurationSetting _SECURITY_DEEPSEC_RUNTIME_DB_ACCESS_CLIENT_SECRET = //
		ConfigurationSetting.setting() //
			.description(from("JWT_PROFILE_DB_ACCESS_CLIENT_SECRET")) //
			.secure(true) //
			.type(TextSecret.class) //
			.global(false) //
		.build();

	/** The user can override the DeepSec database access scope */
	@Named(SECURITY_DEEPSEC_RUNTIME_DB_ACCESS_SCOPE)
	private static final ConfigurationSetting _SECURITY_DEEPSEC_RUNTIME_DB_ACCESS_SCOPE = //
		ConfigurationSetting.setting() //
			.description(from("JWT_PROFILE_DB_ACCESS_SCOPE")) //
			.global(false) //
		.build();

	/** Specify header that contains the SSO principal */
	@Named(SECURITY_SSO_PRINCIPAL)
	private static final ConfigurationSetting _SECURITY_SSO_PRINCIPAL = //
		ConfigurationSetting.setting() //
			.status(ConfigurationStatus.UNDOCUMENTED) //
			.global(true) //
		.build();

	/** Specify header that contains individual users to authenticate under */
	@Named(SECURITY_SSO_USERS)
	private static final ConfigurationSetting _SECURITY_SSO_USERS = //
		ConfigurationSetting.setting() //
			.status(ConfigurationStatus.UNDOCUMENTED) //
			.global(true) //
		.build();

	/** Should be redirected to this URL when SSO authentication has failed where possible */
	@Named(SECURITY_SSO_REDIRECT)
	private static final ConfigurationSetting _SECURITY_SSO_REDIRECT = //
		ConfigurationSetting.setting() //
			.status(ConfigurationStatus.UNDOCUMENTED) //
			.global(true) //
		.build();

	/** The SSO sign out setting */
	@Named(SECURITY_SSO_SIGN_OUT)
	private static final ConfigurationSetting _SECURITY_SSO_SIGN_OUT = //
		ConfigurationSetting.setting() //
			.status(ConfigurationStatus.UNDOCUMENTED) //
			.global(true) //
		.build();

}
