package oracle.dbtools.auth.deepsec;

import java.sql.Connection;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AccessTokenAuthenticatorBase;
import oracle.dbtools.common.SecureConfiguration;

/**
 * Per-request context used to scope DeepSec access tokens.
 */
public final class DeepSecRequestContext {

	/**
	 * Request attribute storing the request's DeepSec context.
	 */
	public static final String ATTRIBUTE_NAME = DeepSecRequestContext.class.getName();

	/**
	 * Disabled contexts never carry an end-user token, so refreshEndUserToken leaves them
	 * unchanged.
	 */
	private static final DeepSecRequestContext DISABLED = new DeepSecRequestContext(false,
			DeepSecOAuthTokenConfig.disabled(),
			null);

	private final boolean enabled;
	private final DeepSecOAuthTokenConfig runtimeOAuth;
	private final String endUserToken;

	private DeepSecRequestContext(boolean enabled, DeepSecOAuthTokenConfig runtimeOAuth, String endUserToken) {
		this.enabled = enabled;
		// A null config is replaced by the disabled one so that hasRuntimeToken() never needs a
		// null check.
		this.runtimeOAuth = runtimeOAuth == null ? DeepSecOAuthTokenConfig.disabled() : runtimeOAuth;
		this.endUserToken = trimToNull(endUserToken);
	}

	/**
	 * Creates the DeepSec context for the current request from the runtime OAuth configuration.
	 *
	 * @param request request to inspect; only {@link HttpServletRequest} is eligible
	 * @param conf secure configuration for configuration-backed DeepSec authentication
	 * @param eligibleRequest whether the request is eligible for DeepSec flow
	 * @return disabled context for ineligible or unconfigured requests, otherwise an enabled context that is also
	 * stored as a request attribute
	 */
	public static DeepSecRequestContext from(ServletRequest request,
			SecureConfiguration conf,
			boolean eligibleRequest) {
		// Non-HTTP requests cannot carry request attributes used here, so they always get the
		// shared disabled context.
		if (!eligibleRequest || !(request instanceof HttpServletRequest)) {
			return disabled();
		}
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		DeepSecOAuthTokenConfig runtimeOAuth = DeepSecOAuthTokenConfig.runtime(conf);
		// With no OAuth setting present, nothing is stored on the request, so fromRequest later
		// also returns disabled.
		if (!runtimeOAuth.isConfigured()) {
			return disabled();
		}
		// The bearer token may not be set yet at this point; it is null in that case and is filled
		// in later by fromRequest.
		DeepSecRequestContext context = new DeepSecRequestContext(true, runtimeOAuth, bearerToken(httpRequest));
		// Stored so that later code can recover this context through fromRequest.
		httpRequest.setAttribute(ATTRIBUTE_NAME, context);
		return context;
	}

	/**
	 * Same as {@link #from(ServletRequest, SecureConfiguration, boolean)}; the connection is ignored.
	 *
	 * @param request request to inspect
	 * @param conf secure configuration for DeepSec authentication
	 * @param eligibleRequest whether the request is eligible for DeepSec flow
	 * @param ignoredConnection unused parameter
	 * @return request-scoped DeepSec context
	 */
	public static DeepSecRequestContext from(ServletRequest request,
			SecureConfiguration conf,
			boolean eligibleRequest,
			Connection ignoredConnection) {
		return from(request, conf, eligibleRequest);
	}

	/**
	 * Creates a request-scoped DeepSec context for a selected database schema.
	 *
	 * @param request request whose bearer token will seed the end-user token
	 * @param tokenEndpoint OAuth token endpoint
	 * @param credentialName database credential name
	 * @param scope token scope
	 * @return request-scoped database profile context
	 */
	public static DeepSecRequestContext fromSchemaProfile(ServletRequest request,
			String tokenEndpoint,
			String credentialName,
			String scope) {
		if (!(request instanceof HttpServletRequest)) {
			return disabled();
		}
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		// Unlike from(), this context is enabled even when every argument is blank; the
		// eligibility flag is not consulted either.
		DeepSecRequestContext context = new DeepSecRequestContext(
				true,
				DeepSecOAuthTokenConfig.database(tokenEndpoint, credentialName, scope),
				bearerToken(httpRequest));
		httpRequest.setAttribute(ATTRIBUTE_NAME, context);
		return context;
	}

	/**
	 * Reads the context stored on the request.
	 *
	 * @param request request to inspect
	 * @return stored DeepSec context, or disabled context when none is present
	 */
	public static DeepSecRequestContext fromRequest(ServletRequest request) {
		if (request == null) {
			return disabled();
		}
		Object value = request.getAttribute(ATTRIBUTE_NAME);
		if (value instanceof DeepSecRequestContext) {
			// The stored context may have been created before authentication set the bearer token,
			// so it is refreshed on read.
			return refreshEndUserToken(request, (DeepSecRequestContext) value);
		}
		return disabled();
	}

	private static DeepSecRequestContext refreshEndUserToken(ServletRequest request, DeepSecRequestContext context) {
		// A token already captured is never replaced, even if the request attribute changes later.
		if (!(request instanceof HttpServletRequest) || !context.enabled() || context.hasEndUserToken()) {
			return context;
		}
		String bearerToken = bearerToken((HttpServletRequest) request);
		if (bearerToken == null) {
			return context;
		}
		DeepSecRequestContext refreshed = context.withEndUserToken(bearerToken);
		// Contexts are immutable, so the refreshed copy replaces the stored one and later reads
		// skip the lookup.
		request.setAttribute(ATTRIBUTE_NAME, refreshed);
		return refreshed;
	}

	private DeepSecRequestContext withEndUserToken(String endUserToken) {
		return new DeepSecRequestContext(enabled, runtimeOAuth, endUserToken);
	}

	/**
	 * @return whether DeepSec token acquisition is enabled for this request
	 */
	public boolean enabled() {
		return enabled;
	}

	/**
	 * @return runtime OAuth token-endpoint configuration
	 */
	public DeepSecOAuthTokenConfig runtimeOAuth() {
		return runtimeOAuth;
	}

	/**
	 * @return whether runtime OAuth token-endpoint settings are complete
	 */
	public boolean hasRuntimeToken() {
		return runtimeOAuth.hasToken();
	}

	/**
	 * @return raw end-user bearer token, or {@code null}
	 */
	public String endUserToken() {
		return endUserToken;
	}

	/**
	 * @return whether an end-user bearer token is present
	 */
	public boolean hasEndUserToken() {
		return !isBlank(endUserToken);
	}

	/**
	 * @return whether DeepSec is enabled but the end-user token has not been captured yet
	 */
	public boolean requiresEndUserToken() {
		return enabled && !hasEndUserToken();
	}

	/**
	 * @return whether DeepSec is enabled and an end-user token is present
	 */
	public boolean usesEndUserToken() {
		return enabled && hasEndUserToken();
	}

	/**
	 * @return disabled context for non-DeepSec requests
	 */
	public static DeepSecRequestContext disabled() {
		return DISABLED;
	}

	private static String bearerToken(HttpServletRequest request) {
		// Only a String attribute is accepted; any other type, or a blank value, is treated as no
		// token.
		Object value = request.getAttribute(AccessTokenAuthenticatorBase.BEARER_TOKEN_ATTRIBUTE);
		if (value instanceof String) {
			String token = trimToNull((String) value);
			if (token != null) {
				return token;
			}
		}
		return null;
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

	private static String trimToNull(String value) {
		if (value == null) {
			return null;
		}
		String trimmed = value.trim();
		return trimmed.isEmpty() ? null : trimmed;
	}
}
