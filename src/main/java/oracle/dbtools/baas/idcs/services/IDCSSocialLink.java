/*
 * Handles GET on the social-link path. It resolves the project and stops with 503 while the
 * disabled flag is set. Otherwise it reads the IDCS domain from the project's app info, takes the
 * caller's bearer token and chosen provider, and POSTs both as a form to the IDCS social account
 * linker endpoint. A 3xx reply with a Location header is passed back to the caller as a redirect,
 * and every other outcome ends in 500 or 502. DELETE only logs.
 */
package oracle.dbtools.baas.idcs.services;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.idcs.IDCSSafeMessages;
import oracle.dbtools.onprem.BAASAuthCredentialsMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * To link | unlink IDM Social accounts to the IDCS User Profile
 */
@Dispatches(
    @PathTemplate(
        name = "resources",
        value = "/_/baas-services/idm/idcs/:project_id/socialLink"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@Verifiers(BAASApiKeyVerifier.class)
public class IDCSSocialLink extends BAASOperationServlet {

    private static final long serialVersionUID = -7147812646598104521L;
    // disabled
    private static final Boolean DISABLED_FLAG = true;
	/**
	 * Allowed values of the method parameter; matching is exact and case-sensitive, so "Google" is
	 * rejected with 400.
	 */
	private static final List<String> SOCIAL_PROVIDERS = List.of("google", "facebook", "github");
	private final BAASHttpClients httpClients;

	@Inject
    public IDCSSocialLink(Connection conn, Log log, PathTemplates pathTemplates,
		BAASAuthCredentialsMap baasAuthCredentialsMap,
		SecureEntropy secureEntropy, BAASHttpClients httpClients) {
		super(conn, log, pathTemplates);
		this.httpClients = httpClients;
	}

    /**
     * Requests a social account link from IDCS for the given sign-in method
     * and redirects the caller to the location IDCS returns.
     *
     * @throws IOException
     * @throws ServletException
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
        String projectID = null;
        log.fine("IDCSSocialLinkServlet GET");
        try {
			// project comes from the base class; any exception here is logged without details and
			// leaves projectID null, which the next check turns into a 500.
			projectID = project.getProjectId();
        } catch (Exception e) {
			log.severe(IDCSSafeMessages.operationError("getProjectId"));
        }
        if (projectID == null) {
			BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to retrieve project details!");
            return;
        }
		// Checked after the project lookup, so while the flag is true a request with a resolvable
		// project gets 503 and one without gets 500; nothing past this return runs.
		if (DISABLED_FLAG) {
			BAAS.Response.onError(resp, HttpServletResponse.SC_SERVICE_UNAVAILABLE, "IDCS Social Linking is disabled.");
			return;
		}

        JsonObject info = project.getIDCSApp();
        if (info == null) {
			BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to retrieve IDCS "
					+ "credentials!");
            return;
        }

        // JsonObject.getString throws if domainURL is absent or not a string, and this method does
        // not catch that.
        String domainURL = info.getString("domainURL");

        // https://idcs-<idcs-tenant guid>.identity.oraclecloud.com/oauth2/v1/sdk/MySocialAccountLinker
		String authHeader = req.getHeader("Authorization");
		String accessToken = null;
		// Only the exact prefix "Bearer " is accepted; "bearer x", or a header of just "Bearer ",
		// leaves the token null or blank and yields 400.
		if (authHeader != null && authHeader.startsWith("Bearer ")) {
			accessToken = authHeader.substring("Bearer ".length());
		}
		if (accessToken == null || accessToken.isBlank()) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing Authorization header");
			return;
		}

		String providerName = req.getParameter("method");
		// These two 400s use sendError rather than BAAS.Response.onError, so their body is the
		// container's error page.
		if (providerName == null || providerName.isBlank() || !SOCIAL_PROVIDERS.contains(providerName)) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing sign-in method parameter to link");
			return;
		}

		final String reqURL = domainURL + "/oauth2/v1/sdk/MySocialAccountLinker";
		URI linkURI;
		HttpResponse<Void> idcsResponse;
		try {
			// to get a redirect, call with form data: authorization and idp_name
			linkURI = URI.create(reqURL);
			// Example: token abc and method google give
			// authorization=Bearer+abc&idp_name=google-idcs; the prefix is added again because
			// only the bare token was kept.
			String form = "authorization=" + URLEncoder.encode("Bearer " + accessToken, StandardCharsets.UTF_8)
					+ "&idp_name="
					+ URLEncoder.encode(providerName + "-idcs", StandardCharsets.UTF_8);
			HttpRequest idcsRequest = httpClients.newRequestBuilder(linkURI)
					.header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
					.POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8))
					.build();
			// The body is discarded and only the status and headers are used; a 3xx can reach the
			// check below only if the shared client does not follow redirects itself.
			idcsResponse = httpClients.httpClient().send(idcsRequest, HttpResponse.BodyHandlers.discarding());
		} catch (InterruptedException e) {
			// Restores the interrupt flag so code further up the thread can still see the
			// interruption.
			Thread.currentThread().interrupt();
			BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_GATEWAY, "IDCS social link request interrupted");
			return;
		} catch (IllegalArgumentException e) {
			BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
				"Invalid IDCS social link endpoint");
			return;
		} catch (IOException e) {
			log.warning(IDCSSafeMessages.operationError("socialLink"));
			BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_GATEWAY,
				"Error contacting IDCS social link endpoint");
			return;
		}
		// Only 300–399 with a non-blank Location redirects the caller; a 2xx, 4xx or 5xx, or a 3xx
		// without Location, falls through to 502.
		if (idcsResponse.statusCode() >= 300 && idcsResponse.statusCode() < 400) {
			String location = idcsResponse.headers().firstValue("Location").orElse(null);
			if (location != null && !location.isBlank()) {
				// resolve keeps an absolute Location and completes a relative one against the
				// linker endpoint, e.g. "/x" becomes domainURL + "/x".
				resp.sendRedirect(linkURI.resolve(location).toString());
				return;
			}
		}
		BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_GATEWAY, "IDCS social link request failed");
		return;
    }

    /**
     * Unlinking a social account; currently only logs the call.
     *
     * @throws IOException
     * @throws ServletException
     */
    @Override
    public void doDelete(HttpServletRequest req, HttpServletResponse resp)
	throws IOException, ServletException {
		// Writes nothing, so the caller gets whatever the container sends for an untouched
		// response.
		log.fine("IDCSSocialLinkServlet DELETE");
    }
}
