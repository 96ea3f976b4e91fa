/*
 * Rejects a request with 401 unless its apiKey parameter is present and accepted by the project
 * resolved from the request. Any API version that earlier code stored under
 * REQUESTED_API_VERSION_ATTRIBUTE is passed along to the project check. A request with no
 * resolvable project is treated as a server fault (500), not as a bad key.
 */
package oracle.dbtools.baas;

import jakarta.inject.Inject;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Verifies the apiKey request parameter against the requested project.
 */
@Provides
public class BAASApiKeyVerifier implements BAASVerifier {
  private final Connection conn;
  private final Log log;

  private static final String _param = "apiKey";
  /**
   * Only a String stored under this attribute is forwarded as the version; any other value, or
   * none, is passed on as null.
   */
  public static final String REQUESTED_API_VERSION_ATTRIBUTE =
      BAASApiKeyVerifier.class.getName() + ".requestedApiVersion";

  @Inject
  public BAASApiKeyVerifier(Connection conn, Log log) {
    this.conn = conn;
    this.log = log;
  }


  @Override
  public void verify(HttpServletRequest req) throws Exception {
    String apiKey = req.getParameter(_param);
    
    // A missing key gets the same status and message as a wrong one, so the response does not
    // reveal which case happened.
    if (apiKey == null) {
      throw new Exception(401, "Incorrect API key");
    }

    if (!validApiKey(req, apiKey)) {
      throw new Exception(401, "Incorrect API key");
    }
  }

  private boolean validApiKey(HttpServletRequest req, String apiKey) throws Exception {
    BAAS.Project project = BAAS.Project.from(req);
    if (project == null) {
      throw new Exception(500, "Invalid Server State");
    }
    return project.validApiKey(apiKey, requestedApiVersion(req));
  }

  private String requestedApiVersion(HttpServletRequest req) {
    Object requestedApiVersion = req.getAttribute(REQUESTED_API_VERSION_ATTRIBUTE);
    return requestedApiVersion instanceof String ? (String)requestedApiVersion : null;
  }
}
