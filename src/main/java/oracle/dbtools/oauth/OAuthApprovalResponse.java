/*
 * Handles a posted approval form. It parses the state and the pending id, checks the CSRF token
 * when the request has a cookie session, looks up the client of the pending approval, and records
 * it as approved or denied. The answer is committed before anything else happens. An approval then
 * redirects with a code or token, and every failure becomes an OAuth error redirect.
 */
package oracle.dbtools.oauth;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.FormFields;
import oracle.dbtools.common.util.MissingFormFieldException;
import oracle.dbtools.http.auth.CrossSiteRequestForgery;
import oracle.dbtools.http.servlet.HttpServletRequestPrincipal;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Records the end user's answer to the approval page that {@link OAuthApprovalRequest} shows: the
 * page's form (pendingId, csrfToken, state and an approve or deny button) is posted here. An
 * approval sends the user agent on to the client with a code or token; a denial with the
 * access_denied error.
 */
@Provides
@Dispatches(@PathTemplate(value = "/oauth/approval", methods = "POST"))
@RequiresPrivilege("oracle.dbtools.oauth.admin.approvals")
public class OAuthApprovalResponse extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private final Connection conn;
	private final Log LOG;
	private final OAuthProvider provider;

	@Inject
	public OAuthApprovalResponse(@Named("ords") final Connection conn, final Log log, final OAuthProvider provider) {
		this.conn = conn;
		this.LOG = log;
		this.provider = provider;
	}

	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) {
		provider.checkORDSAvailable();

		// Declared outside the try so the catch blocks can address the redirect; a null client
		// means the failure came before the client lookup.
		OAuthClient client = null;
		String state = null;
		try {
			final FormFields formFields = new FormFields(req);
			// Read first so that every later failure, including a bad pendingId, is redirected
			// with the client's state.
			state = formFields.getRequiredField("state");
			final BigDecimal pendingId = pendingId(formFields.getRequiredField("pendingId"));
			// The page of a cookie session carries the session's token; a form from elsewhere does not
			final String csrfToken = CrossSiteRequestForgery.sessionCSRFToken(req);
			// A missing csrfToken field gives null, which never equals a session token, so it is
			// rejected like a wrong one.
			if (csrfToken != null && !csrfToken.equals(formFields.get("csrfToken"))) {
				LOG.fine("Approval form without the session's CSRF token");
				throw OAuthException.accessDenied();
			}
			client = provider.getClientFromPending(pendingId, req.getRemoteUser());
			// Any value of the approve field, even an empty one, counts as approval; a form
			// without that field is a denial.
			final boolean approved = formFields.get("approve") != null;
			final OAuthApproval approval = provider.updatePendingApproval(client, pendingId, req.getRemoteUser(),
					approved ? OAuthProviderImpl.Status.APPROVED : OAuthProviderImpl.Status.DENIED, OAuthProviderImpl.Status.PENDING);
			try {
				// Committed before the denial is thrown below, so a denial is stored even though
				// the user only sees an error redirect.
				conn.commit();
			} catch (SQLException e) {
				throw OAuthException.serverError(e);
			}
			if (!approved) {
				throw OAuthException.accessDenied();
			}
			provider.setBearerTokenAndRedirect(req, approval, client, HttpServletRequestPrincipal.roleBasedPrincipal(req));
		} catch (OAuthException e) {
			if (client != null) {
				// The first argument is true only for clients whose response type is TOKEN.
				throw e.redirect(client.responseType == OAuthProviderImpl.ResponseType.TOKEN, client.redirectUri, state);
			}
			// Without a client, no redirect URI is known, so null is passed.
			throw e.redirect(false, null, state);
		} catch (MissingFormFieldException f) {
			// The error names the missing field; if state itself was missing, state is still null
			// here.
			throw OAuthException.invalidRequest(f, f.missingField()).redirect(false, null, state);
		}
	}

	/**
	 * For example, "17" gives 17, while "abc" gives an invalid_request error that names pendingId.
	 */
	private static BigDecimal pendingId(final String text) {
		try {
			return new BigDecimal(text);
		} catch (NumberFormatException e) {
			throw OAuthException.invalidRequest(e, "pendingId");
		}
	}
}
