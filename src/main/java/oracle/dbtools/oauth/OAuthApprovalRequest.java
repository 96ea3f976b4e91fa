/*
 * Serves GET requests to the OAuth authorization endpoint. It reads response_type, client_id and
 * state as required fields, and the PKCE fields as optional ones. It then checks the client, its
 * PKCE rules and the caller's rights to the client's scopes, finds or records a pending approval,
 * and commits the shared connection. A new or still-pending approval is answered with the
 * localized approve page, built from HTML templates filled with client details, scopes, a CSRF
 * token and the pending id. A denied approval fails, and an approved one goes to the provider's
 * token redirect. Each OAuthException is rethrown as a redirect carrying the request's state.
 */
package oracle.dbtools.oauth;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.locale.Localization;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.util.Arrays;
import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.MissingFormFieldException;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.auth.CrossSiteRequestForgery;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.http.servlet.HttpServletRequestPrincipal;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;

/**
 * Handles an authorization request for a client: the end user is asked to
 * approve the client accessing resources on the end user's behalf.
 * <br>
 * <br>
 * This class is used to present the approval to the user and record it as
 * pending.
 */
@Provides
@Dispatches({ @PathTemplate("/oauth/auth") })
@RequiresPrivilege("oracle.dbtools.oauth.admin.approvals")
public class OAuthApprovalRequest extends HttpServlet {
	private static final long serialVersionUID = 2251703901503075991L;
	// doGet commits this connection once the approval lookups and inserts are done, and a failed
	// commit becomes a server error.
	private final Connection conn;
	private final Resources localResources;
	private final Log LOG;
	
	private final OAuthProvider provider;

	@Inject
	public OAuthApprovalRequest(@Named("ords") final Connection conn, 
			final ClassLoaderResources classLoaderResources,
			final HttpResources httpResources, 
			final PathTemplates pathTemplates, 
			final IOStreams streams, 
			final Log log,
			final OAuthProvider provider) {
		this.conn = conn;
		// Resources rooted at oauth-content/; buildPendingRequestResponse localizes them per
		// request and reads the approve and scope templates from here.
		Resources resources = ResourcesContainer.builder(classLoaderResources).base("oauth-content/").build();

		this.LOG = log;
		this.provider = provider;
		this.localResources = resources;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		// Called before the try block, so anything it throws is not converted into a client
		// redirect.
		provider.checkORDSAvailable();
		
		// Declared outside the try so both catch blocks can build the redirect from whatever was
		// read before the failure; both stay null if an earlier required field is missing.
		OAuthClient dbClient = null;
		String state = null;
		try {
			FormFields formFields = new FormFields(req);
			final String requestResponseType = formFields.getRequiredField("response_type");
			final String requestClientId = formFields.getRequiredField("client_id");
			state = formFields.getRequiredField("state");
			// Optional here; validateAuthorizationRequestPkce decides whether this client must
			// send them.
			final String codeChallenge = (String) formFields.get("code_challenge");
			final String codeChallengeMethod = (String) formFields.get("code_challenge_method");

			// ENSURE THE OAUTH CLIENT IS VALID
			dbClient = provider.verifyAndGetClient(requestResponseType, requestClientId);
			// IF THE OAUTH CLIENT IS NOT FOUND
			if (dbClient == null) {
				// dbClient is still null at this point, so the catch builds the redirect without a
				// redirect URI.
				throw OAuthException.invalidRequest("client_id");
			}
			// A CLIENT WITHOUT TOKEN ENDPOINT AUTHENTICATION MUST USE PKCE, AND PKCE
			// IS ONLY ACCEPTED FOR THE CODE RESPONSE TYPE
			validateAuthorizationRequestPkce(dbClient, codeChallenge, codeChallengeMethod);

			// The caller must be authorized for every scope of the client; see authorizeScopes for
			// the no-scope case.
			if (!authorizeScopes(req, dbClient.scopes)) {
				if (LOG.isLoggable(Level.FINE)) {
					LOG.fine("Principal is not authorized to access the scopes the client requires");
				}
				throw OAuthException.accessDenied();
			}
			BigDecimal pendingId = null;
			// A pending record already tied to this state and user is reused, and then no approval
			// lookup or creation happens; the guard skips the lookup for an empty state.
			if (!NullOrEmpty.nullOrEmpty(state)) {
				pendingId = provider.checkForExistingPendingApproval(state, req.getRemoteUser());
			}
			if (pendingId == null) {
				final OAuthApproval approval = provider.checkForExistingApproval(req.getRemoteUser(), dbClient);
				final OAuthProviderImpl.Status status = approval.getStatus();
				// No approval exists for this user and client, so one is created as PENDING with
				// the PKCE fields, and its pending id feeds the page.
				if (status == null) {
					pendingId = provider.createApproval(state, req.getRemoteUser(), dbClient,
							OAuthProviderImpl.Status.PENDING, codeChallenge, codeChallengeMethod).getPendingId();
					if (LOG.isLoggable(Level.FINE)) {
						LOG.fine("New pending approval: " + req);
					}
				} else {
					switch (status) {
					case PENDING:
						// The approval is already pending; with a non-empty state a new pending
						// entry tied to that approval id and this request's PKCE fields is
						// recorded.
						if (!NullOrEmpty.nullOrEmpty(state)) {
							pendingId = provider.createPendingApproval(state, req.getRemoteUser(), approval.getId(),
									codeChallenge, codeChallengeMethod);
						}
						break;
					case DENIED:
						if (LOG.isLoggable(Level.FINE)) {
							LOG.fine("Previously denied: " + req);
						}
						throw OAuthException.accessDenied();
					case APPROVED:
						if (LOG.isLoggable(Level.FINE)) {
							LOG.fine("Previously approved: " + req);
						}
						// This request's PKCE fields replace whatever the looked-up approval held
						// before it is handed to setBearerTokenAndRedirect with the caller's
						// principal.
						approval.setCodeChallenge(codeChallenge);
						approval.setCodeChallengeMethod(codeChallengeMethod);
						provider.setBearerTokenAndRedirect(req, approval, dbClient,
								HttpServletRequestPrincipal.roleBasedPrincipal(req));
					}
				}
			}
			try {
				// Makes any approval rows written above durable before the page is rendered; the
				// server error thrown on failure is caught below and redirected.
				conn.commit();
			} catch (SQLException e) {
				LOG.warning("Failed to commit transaction for OAuth Request");
				throw OAuthException.serverError(e);
			}
			// Not reached from the APPROVED branch: its redirect ends the request.
			buildPendingRequestResponse(dbClient, pendingId, req, resp);
		} catch (OAuthException e) {
			if (dbClient != null) {
				// The flag tells redirect whether the client uses the TOKEN response type.
				throw e.redirect(dbClient.responseType == OAuthProviderImpl.ResponseType.TOKEN, dbClient.redirectUri, state);
			} else {
				throw e.redirect(false, null, state);
			}
		} catch (MissingFormFieldException f) {
			// Required fields are read before any client is known, so there is no redirect URI;
			// state is null if it or an earlier required field was missing.
			throw OAuthException.invalidRequest(f, f.missingField()).redirect(false, null, state);
		}
	}

	// Returns true when there is a remote user and the client has no scopes, or when every scope
	// authorizes the principal; the loop stops at the first refusal. With no scopes and no remote
	// user the result is false, because allAuthorized starts false and the loop never runs.
	// Example: scope A allowed, scope B refused sets true, then false, and returns false.
	private boolean authorizeScopes(HttpServletRequest req, Collection<Scope> clientScopes) {
		if (!NullOrEmpty.nullOrEmpty(req.getRemoteUser()) && clientScopes.isEmpty()) {
			return true;
		}
		boolean allAuthorized = false;
		RoleBasedPrincipal principal = HttpServletRequestPrincipal.roleBasedPrincipal(req);
		for (Scope clientScope : clientScopes) {
			boolean authorized = clientScope.authorized(principal);
			allAuthorized = authorized;
			if (!authorized) {
				if (LOG.isLoggable(Level.FINE)) {
					LOG.fine(
							"Current User: " + req.getRemoteUser() + " is not authorized to access: " + clientScope.name());
				}
				break;
			}
		}
		return allAuthorized;	
	}

	// Checks run in order: a client with token endpoint auth method NONE must send PKCE; otherwise
	// absent PKCE passes. PKCE, when present, is accepted only for CODE clients, with both fields
	// non-empty, a method Pkce supports and a challenge in Pkce's format, each failure naming the
	// offending field.
	private void validateAuthorizationRequestPkce(OAuthClient client, String codeChallenge, String codeChallengeMethod) {
		boolean hasPkce = Pkce.hasChallengeFields(codeChallenge, codeChallengeMethod);
		if (client.tokenEndpointAuthMethod == TokenEndpointAuthMethod.NONE && !hasPkce) {
			throw OAuthException.invalidRequest("code_challenge, code_challenge_method");
		}
		if (!hasPkce) {
			return;
		}
		if (client.responseType != OAuthProviderImpl.ResponseType.CODE) {
			throw OAuthException.invalidRequest("code_challenge, code_challenge_method");
		}
		// Both fields must be non-empty even after hasChallengeFields reported challenge fields.
		if (NullOrEmpty.nullOrEmpty(codeChallenge) || NullOrEmpty.nullOrEmpty(codeChallengeMethod)) {
			throw OAuthException.invalidRequest("code_challenge, code_challenge_method");
		}
		if (!Pkce.isSupportedMethod(codeChallengeMethod)) {
			throw OAuthException.invalidRequest("code_challenge_method");
		}
		if (!Pkce.matchesChallengeFormat(codeChallenge)) {
			throw OAuthException.invalidRequest("code_challenge");
		}
	}

	// Loads the localized approve and scope templates, fills the scope template once per client
	// scope, fills the approve template and writes it as text/html. Read failures, empty templates
	// and write failures become server errors redirected to the client with the request's state
	// parameter.
	private void buildPendingRequestResponse(OAuthClient dbClient, BigDecimal pendingId, HttpServletRequest req,
			HttpServletResponse resp) {

		String appTemplate;
		String scopeTemplate;
		Localization l8n = Localization.choose(req);

		try {
			Resources localizedResources = l8n.resources(localResources);
			Resource appResource = localizedResources.get(this.APPROVE_TEMPLATE);
			appTemplate = StreamCopy.string(appResource.inputStream());
			Resource scopeResource = localizedResources.get(SCOPES_TEMPLATE);
			scopeTemplate = StreamCopy.string(scopeResource.inputStream());
		} catch (IOException e) {
			throw OAuthException.serverError(e).redirect(dbClient.responseType == OAuthProviderImpl.ResponseType.TOKEN,
					dbClient.redirectUri, req.getParameter("state"));
		}
		if (NullOrEmpty.nullOrEmpty(appTemplate) || NullOrEmpty.nullOrEmpty(scopeTemplate)) {
			throw OAuthException.serverError(new IOException("Template error")).redirect(
					dbClient.responseType == OAuthProviderImpl.ResponseType.TOKEN, dbClient.redirectUri,
					req.getParameter("state"));
		}

		Map<String, String> valuesMap = new HashMap<>();
		valuesMap.put("clientName", dbClient.name);
		valuesMap.put("clientRedirectURI", dbClient.redirectUri);
		valuesMap.put("clientSupportLink", renderClientSupportLink(dbClient.supportUri));
		valuesMap.put("clientEmail", dbClient.email);
		// pendingId must be non-null here, since toString is called on it.
		valuesMap.put("pendingId", pendingId.toString());
		// hasLogo is unboxed, so it must not be null. A custom icon is used only with a logo and a
		// positive db id: id 42 gives ../oauth/user/clients/icons/42, anything else the default
		// image.
		if (dbClient.hasLogo && BigDecimal.ZERO.compareTo(dbClient.dbId) < 0) {
			valuesMap.put("iconURL", RELATIVE_ICON_BASE_URL + dbClient.dbId.toString());
		} else {
			valuesMap.put("iconURL", RELATIVE_DEFAULT_ICON_URL);
		}
		StringBuilder scopeBuffer = new StringBuilder();
		for (Scope scope : dbClient.scopes) {
			Map<String, String> scopesMap = new HashMap<>();
			// Only three-legged scopes carry an end-user label and description; any other scope
			// aborts rendering with IllegalStateException.
			if (scope instanceof ThreeLeggedScope) {
				ThreeLeggedScope endUserScope = (ThreeLeggedScope) scope;
				scopesMap.put("scopeTitle", l8n.localize(endUserScope.label()));
				scopesMap.put("scopeDescription", l8n.localize(endUserScope.description()));
				scopeBuffer.append(encode(scopeTemplate, scopesMap));
			} else {
				throw new IllegalStateException("Cannot ask end user to approve two-legged scope: " + scope.name());
			}
		}
		valuesMap.put("scopes", scopeBuffer.toString());
		// The session's CSRF token is placed in the page for the approval form.
		String csrfValue = CrossSiteRequestForgery.sessionCSRFToken(req);
		valuesMap.put("csrfToken", csrfValue);
		// Read from the raw request parameter, not the parsed form fields.
		String state = req.getParameter("state");
		valuesMap.put("state", state);

		// "scopes" and "clientSupportLink" already hold rendered HTML
		final String transformedTemplate = encode(appTemplate, valuesMap, "scopes", "clientSupportLink");
		try {
			resp.setContentType("text/html");
			resp.getWriter().print(transformedTemplate);
			resp.flushBuffer();
		} catch (IOException e) {
			throw OAuthException.serverError(e).redirect(dbClient.responseType == OAuthProviderImpl.ResponseType.TOKEN,
					dbClient.redirectUri, req.getParameter("state"));
		}

	}

	// Replaces every {parameter} occurrence; a null value leaves the placeholder unchanged, so a
	// null clientEmail keeps {clientEmail} in the page.
	private String substituteValue(String text, String parameter, String value) {
		if (value == null) {
			return text;
		}
		return text.replace("{" + parameter + "}", value);
	}

	// Null or empty gives an empty string. The URI is HTML-escaped and wrapped in a link only for
	// an http, https or mailto scheme; a javascript: URI, for example, is shown as plain escaped
	// text.
	static String renderClientSupportLink(String supportUri) {
		if (NullOrEmpty.nullOrEmpty(supportUri)) {
			return "";
		}
		final String escapedSupportUri = Text.escapeHtml(supportUri);
		if (!isSupportedClientSupportUriScheme(supportUri)) {
			return escapedSupportUri;
		}
		return "<a href=\"" + escapedSupportUri + "\">" + escapedSupportUri + "</a>";
	}

	// URI.create throws IllegalArgumentException on malformed input, which counts as unsupported;
	// a relative URI has a null scheme, so every comparison is false.
	static boolean isSupportedClientSupportUriScheme(String supportUri) {
		if (NullOrEmpty.nullOrEmpty(supportUri)) {
			return false;
		}
		try {
			URI uri = URI.create(supportUri);
			String scheme = uri.getScheme();
			return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
					|| "mailto".equalsIgnoreCase(scheme);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	// Each value is HTML-escaped before substitution except those whose key is listed in
	// doNotEscape, which already hold rendered markup. A null template gives null.
	private String encode(String template, Map<String, String> values, String... doNotEscape) {
		if (template == null) {
			return null;
		}
		String temp = template;
		for (String key : values.keySet()) {
			if (!Arrays.contains(key, doNotEscape)) {
				temp = substituteValue(temp, key, Text.escapeHtml(values.get(key)));
			} else {
				temp = substituteValue(temp, key, values.get(key));
			}
		}
		return temp;
	}

	// Relative URLs, which the browser resolves against the address of the rendered page.
	private final String RELATIVE_DEFAULT_ICON_URL = "../oauth/images/ords.png";
	private final String RELATIVE_ICON_BASE_URL = "../oauth/user/clients/icons/";
	private final String APPROVE_TEMPLATE = "/templates/approve.html";
	private final String SCOPES_TEMPLATE = "/templates/scope.html";
}
