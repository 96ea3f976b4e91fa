package oracle.dbtools.auth.deepsec;

import java.util.Objects;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * OAuth token endpoint settings used to obtain a database-scoped DeepSec token.
 *
 * <p>Runtime settings are read through {@link #runtime(oracle.dbtools.common.SecureConfiguration)};
 * schema-selection metadata is created through {@link #database(String, String, String)}.
 */
public final class DeepSecOAuthTokenConfig {

	/**
	 * Shared by every caller of disabled(); all fields are null, so isConfigured() and hasToken()
	 * both report false for it.
	 */
	private static final DeepSecOAuthTokenConfig DISABLED = new DeepSecOAuthTokenConfig(null, null, null, null, null);

	private final String tokenEndpoint;
	private final TextSecret clientId;
	private final TextSecret clientSecret;
	private final String scope;
	private final String credentialName;

	private DeepSecOAuthTokenConfig(String tokenEndpoint,
			TextSecret clientId,
			TextSecret clientSecret,
			String scope,
			String credentialName) {
		// Blank and whitespace-only strings are stored as null, so later null checks also treat "
		// " as absent.
		this.tokenEndpoint = trimToNull(tokenEndpoint);
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.scope = trimToNull(scope);
		this.credentialName = trimToNull(credentialName);
	}

	/**
	 * @return whether any OAuth input is present
	 */
	public boolean isConfigured() {
		// True if even a single input is set, which lets a half-filled configuration turn DeepSec
		// on and then be reported through missingSettings().
		return !isBlank(tokenEndpoint)
				|| !isBlank(credentialName)
				|| !isBlank(scope)
				|| hasValue(clientId)
				|| hasValue(clientSecret);
	}

	/**
	 * @return whether all OAuth inputs required for bearer-token authentication are present
	 */
	public boolean hasToken() {
		if (isBlank(tokenEndpoint) || isBlank(scope)) {
			return false;
		}
		// A credential name replaces the client ID and secret; since it was trimmed to null when
		// blank, a non-null value here is never blank.
		if (credentialName != null) {
			return true;
		}
		// Both secrets must be present; a secret object that exists but holds no value does not
		// count.
		return clientId != null
				&& clientId.isPresent()
				&& clientSecret != null
				&& clientSecret.isPresent();
	}

	/**
	 * @return whether database credential-name authentication is configured
	 */
	public boolean usesDatabaseCredential() {
		return !isBlank(credentialName);
	}

	/**
	 * @return database credential name when configured
	 */
	public String credentialName() {
		return credentialName;
	}

	/**
	 * @return client identifier secret store, or {@code null} when not configured
	 */
	public TextSecret clientId() {
		return clientId;
	}

	/**
	 * @return client secret secret store, or {@code null} when not configured
	 */
	public TextSecret clientSecret() {
		return clientSecret;
	}

	/**
	 * @return requested database token scope
	 */
	public String scope() {
		return scope;
	}

	/**
	 * @return OAuth token endpoint
	 */
	public String tokenEndpoint() {
		return tokenEndpoint;
	}

	/**
	 * @return a safe list of required settings missing from the configuration
	 */
	public String missingSettings() {
		StringBuilder missing = new StringBuilder();
		addMissing(missing, isBlank(tokenEndpoint), "token endpoint");
		// The credential-name branch only runs when the name is set, so "credential name" is never
		// listed and a partial credential config reports only endpoint or scope.
		if (usesDatabaseCredential()) {
			addMissing(missing, isBlank(credentialName), "credential name");
		} else {
			addMissing(missing, !hasValue(clientId), "client ID");
			addMissing(missing, !hasValue(clientSecret), "client secret");
		}
		addMissing(missing, isBlank(scope), "scope");
		// Only setting labels are appended, never values, so the result can be logged; "none" is
		// returned when nothing is missing.
		return missing.length() == 0 ? "none" : missing.toString();
	}

	/**
	 * Returns the singleton value representing OAuth not being configured.
	 *
	 * @return disabled OAuth token configuration
	 */
	public static DeepSecOAuthTokenConfig disabled() {
		return DISABLED;
	}

	/**
	 * Reports whether runtime OAuth settings contain any configuration.
	 *
	 * @param conf secure configuration, may be {@code null}
	 * @return whether any OAuth setting is present
	 */
	public static boolean isConfigured(SecureConfiguration conf) {
		if (conf == null) {
			return false;
		}
		// Unlike the instance isConfigured(), credentialName is not checked here because runtime()
		// always passes null for it.
		DeepSecOAuthTokenConfig config = runtime(conf);
		return !isBlank(config.tokenEndpoint)
				|| hasValue(config.clientId)
				|| hasValue(config.clientSecret)
				|| !isBlank(config.scope);
	}

	/**
	 * Reads runtime OAuth token-endpoint settings from secure configuration.
	 *
	 * @param conf secure configuration, may be {@code null}
	 * @return runtime OAuth token configuration
	 */
	public static DeepSecOAuthTokenConfig runtime(SecureConfiguration conf) {
		if (conf == null) {
			return disabled();
		}
		// The credential name is always null, so runtime configuration can only authenticate with
		// a client ID and secret.
		return new DeepSecOAuthTokenConfig(
				conf.get("security.jwt.profile.db.access.token.endpoint"),
				secret(conf, "security.jwt.profile.db.access.client.id"),
				secret(conf, "security.jwt.profile.db.access.client.secret"),
				conf.get("security.jwt.profile.db.access.scope"),
				null);
	}

	/**
	 * Creates database-scoped token metadata without retaining client-secret material.
	 *
	 * @param tokenEndpoint token endpoint
	 * @param credentialName database credential name
	 * @param scope token scope
	 * @return database-scoped OAuth configuration
	 */
	public static DeepSecOAuthTokenConfig database(String tokenEndpoint, String credentialName, String scope) {
		// Client ID and secret are always null, so hasToken() for this config depends on the
		// endpoint, scope and credential name alone.
		return new DeepSecOAuthTokenConfig(tokenEndpoint, null, null, scope, credentialName);
	}

	private static TextSecret secret(SecureConfiguration conf, String settingName) {
		return conf.getSecret(settingName);
	}

	private static boolean isBlank(CharSequence value) {
		if (value == null) {
			return true;
		}
		for (int i = 0; i < value.length(); i++) {
			if (!Character.isWhitespace(value.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private static boolean hasValue(TextSecret value) {
		return value != null && value.isPresent();
	}

	private static void addMissing(StringBuilder missing, boolean condition, String description) {
		if (condition) {
			if (missing.length() > 0) {
				missing.append(", ");
			}
			missing.append(description);
		}
	}

	private static String trimToNull(String value) {
		if (value == null) {
			return null;
		}
		String trimmed = value.trim();
		return trimmed.isEmpty() ? null : trimmed;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof DeepSecOAuthTokenConfig)) {
			return false;
		}
		DeepSecOAuthTokenConfig other = (DeepSecOAuthTokenConfig) obj;
		// TextSecret equality is delegated to its own equals, so two configs match only as far as
		// that class defines equality.
		return Objects.equals(tokenEndpoint, other.tokenEndpoint)
				&& Objects.equals(clientId, other.clientId)
				&& Objects.equals(clientSecret, other.clientSecret)
				&& Objects.equals(scope, other.scope)
				&& Objects.equals(credentialName, other.credentialName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tokenEndpoint, clientId, clientSecret, scope, credentialName);
	}
}
