/*
 * Links, registers and unlinks identity-provider logins for one project. A POST reads a
 * size-capped JSON body carrying a token and checks that the provider is active for the project.
 * With link=1 it also reads the caller's authorization, and for any method but "epw" it exchanges
 * the token with the provider for a user profile. It then either links the provider to the
 * authenticated user or registers a new user through BAASSocialFlowDriver. A DELETE checks the
 * authorization and the provider, then unlinks that provider from the user named by the
 * authorization's sub. Each failure writes an HTTP error and returns at once.
 */
package oracle.dbtools.baas.onprem;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASAppCheckVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASVerifier;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.onprem.AuthProtocolException;
import oracle.dbtools.onprem.AuthProviderBuilder;
import oracle.dbtools.onprem.BAASAuthProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CORS;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Servlet handling the get_credential and delete credentials tasks in the users life-time
 */
@Dispatches(value = {
        @PathTemplate(name = "resources", value = "/_/baas-services/idm/onprem/:project_id/getcredential")
})
@Provides(HttpServletBase.class)
@EnabledBy(value = {"feature.fusabase"})
@Verifiers({BAASApiKeyVerifier.class, BAASAppCheckVerifier.class})
@CORS(dynamicAllowedOriginsSource = "dynamic.allowed.origins.baas")
public class BAASGetCredentialServlet extends BAASOperationServlet {

  // Get-Credential carries the social token + optional password in the body.
  // The limit stops trivial body-stuffing.
  private static final int MAX_GET_CREDENTIAL_BODY_BYTES = 2 * 1024;

  // Built in the constructor from the injected connection and crypto agent, and used for the
  // active check, credential lookup, link, unlink and registration.
  private final BAASSocialFlowDriver socialDriver;
  private final BAASHttpClients httpClients;

  private static final long serialVersionUID = -7147812646598104521L;

  @Inject
  public BAASGetCredentialServlet(Connection conn, Log log, PathTemplates pathTemplates, CryptoAgent crypto,
                                  BAASHttpClients httpClients) {
    super(conn, log, pathTemplates);
    this.socialDriver = new BAASSocialFlowDriver(conn, crypto, log);
    this.httpClients = httpClients;
    log.fine("BAASGetCredentialServlet constructor initialized");
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res)
          throws ServletException, IOException {
    String authMethod = req.getParameter("method");
    // A value of 1 links the provider to the caller's existing account; any other integer
    // registers a new user from the provider profile.
    int linkProvider = Integer.parseInt(req.getParameter("link"));
    // "epw" is the password method: it has no token exchange, and its password comes from the
    // request body.
    boolean isPassword = authMethod.equals("epw");
    JsonObject reqBody;
    try {
      // safeReadBody enforces the 2 KiB cap, and a larger body is answered with 413 before any
      // field is checked.
      reqBody = BAAS.Request.safeReadBody(req, MAX_GET_CREDENTIAL_BODY_BYTES);
    } catch (BAAS.Request.BodyTooLargeException e) {
      BAAS.Response.onError(res, 413, e.getMessage());
      return;
    }
    // A token is required for every method, including "epw", even though only the exchange path
    // reads it.
    if (!BAAS.Request.checkBody(reqBody, "token")) {
      BAAS.Response.onError(res, 400, "Invalid Request Body");
      return;
    }
    String projectId = project.getProjectId();
    try {
      // The provider must be enabled for the project before any authorization is read or any
      // outbound exchange is made; a disabled provider gives 403.
      boolean active = socialDriver.isActive(projectId, authMethod);

      if (!active) {
        BAAS.Response.onError(res, 403, "Forbidden IdProvider");
        return;
      }
    } catch (BAASVerifier.Exception e) {
      BAAS.Response.onError(res, e.statusCode, e.clientMessage());
      return;
    }

    JsonObject jsonAuth;
    // Only the link flow needs the caller's identity. Any exception from validating or parsing the
    // authorization becomes the same 400.
    if (linkProvider == 1) {
      try {
        InputStream authObject = BAAS.Request.getAuthIfValid(conn, log, req);
        jsonAuth = BAAS.Request.readBody(authObject);
      } catch (Exception e) {
        BAAS.Response.onError(res, 400, "Invalid authorization header");
        return;
      }
    } else {
      jsonAuth = null;
    }

    JsonObject profile = null;
    // For "epw" the profile stays null. registerUser rejects "epw" with 400, and linkUser does not
    // read the profile on that path.
    if (!isPassword) {
      BAASSecretHandler clientCredentials;
      try {
        clientCredentials = socialDriver.getCredentials(authMethod);
      } catch (BAASSecretHandlerProvider.GetException e) {
        BAAS.Response.onError(res, e.getCode(), "Credentials unavailable");
        return;
      }

      // TOKEN_EXCHANGE sends the client-supplied token, together with the stored client
      // credentials, to the provider and yields its user details.
      BAASAuthProvider authProvider = new AuthProviderBuilder(authMethod, BAASAuthProvider.Protocol.TOKEN_EXCHANGE, log, httpClients)
          .setToken(reqBody.getString("token"))
          .setCredential(clientCredentials)
          .build();

      try {
        profile = authProvider.getUserDetails();
      } catch (AuthProtocolException e) {
        BAAS.Response.onError(res, e.statusCode, e.clientMessage());
        return;
      }
    }

    try {
      JsonObject jsonObject;
      // Errors thrown by the link or registration checks, such as a mismatched email, are mapped
      // to their own status and message.
      if (linkProvider == 1) {
        jsonObject = linkUser(authMethod, profile, reqBody, jsonAuth);
      } else {
        jsonObject = registerUser(authMethod, profile);
      }
      BAAS.Response.onSuccess(res, jsonObject);
    } catch (BAASVerifier.Exception e) {
      BAAS.Response.onError(res, e.statusCode, e.clientMessage());
    }
  }

  @Override
  public void doDelete(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
    String authMethod = req.getParameter("method");
    JsonObject jsonAuth;
    try {
      // Deletion always needs authorization, because the account to unlink is taken from its sub,
      // not from the request.
      InputStream authObject = BAAS.Request.getAuthIfValid(conn, log, req);
      jsonAuth = BAAS.Request.readBody(authObject);
    } catch (Exception e) {
      BAAS.Response.onError(resp, 400, "Invalid authorization header");
      return;
    }

    String projectId = project.getProjectId();
    try {
      boolean active = socialDriver.isActive(projectId, authMethod);

      if (!active) {
        BAAS.Response.onError(resp, 403, "Forbidden IdProvider");
        return;
      }
    } catch (BAASVerifier.Exception e) {
      BAAS.Response.onError(resp, e.statusCode, e.clientMessage());
      return;
    }
    try {
      String email = getSub(jsonAuth);
      String provider = authMethod;
      // Password logins are stored under the provider name "UserNamePassword", the same mapping
      // linkUser uses.
      if (authMethod.equals("epw"))
        provider = "UserNamePassword";

      JsonObject jsonObject = socialDriver.socialUnlink(projectId, email, provider);
      BAAS.Response.onSuccess(resp, jsonObject);
    } catch (BAASVerifier.Exception e) {
      BAAS.Response.onError(resp, e.statusCode, e.clientMessage());
    }
  }

  // Returns auth.sub from the authorization JSON, or null when the "auth" member is absent.
  private String getSub(JsonObject jsonAuth) {
    String sub = null;
    if (jsonAuth.containsKey("auth"))
      sub = jsonAuth.getJsonObject("auth").getString("sub");
    return sub;
  }

  // Builds the link body from the authenticated sub as "email". For "epw" the body also carries
  // the password from the request; for a social method the profile email must match the sub.
  private JsonObject linkUser(String authMethod, JsonObject socialProfile, JsonObject reqBody, JsonObject authJson) throws BAASVerifier.Exception {
    String projectId = project.getProjectId();
    JsonObjectBuilder linkBodyBuilder = Json.createObjectBuilder();
    String userEmail = getSub(authJson);

    // When authMethod == epw, the authenticated user is email based.
    String provider = authMethod.equals("epw") ? "UserNamePassword" : authMethod;

    if (authMethod.equals("epw")) {
      linkBodyBuilder.add("password", reqBody.getString("password"));

    } else {

      // A social account may only be linked to the same email. For example, sub "a@x" with profile
      // email "b@x" throws 403 "Invalid User Token".
      boolean same = userEmail.equals(socialProfile.getString("email"));
      if (!same)
        throw new BAASVerifier.Exception(403, "Invalid User Token");
    }
    linkBodyBuilder.add("email", userEmail);

    return socialDriver.socialLink(projectId, linkBodyBuilder.build(), provider);
  }

  // A password login has no external profile to create a user from, so "epw" is refused with 400.
  private JsonObject registerUser(String authMethod, JsonObject socialProfile) throws BAASVerifier.Exception {
    String projectId = project.getProjectId();
    if (authMethod.equals("epw"))
      throw new BAASVerifier.Exception(400, "Invalid Social Method");
    return socialDriver.registerUser(projectId, socialProfile);
  }
}
