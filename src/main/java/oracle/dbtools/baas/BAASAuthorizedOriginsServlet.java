/*
 * Lets a project owner read and replace the list of authorized origins, which is kept as one
 * space-separated ORDS property. The property key is a constant, not derived from the project id,
 * so every project reads and writes the same value. GET splits the stored value and reports, for
 * each origin, whether it is in the set ContextUriOriginVerifier currently derives from the secure
 * configuration, and returns 404 when nothing is stored. POST takes a JSON array of strings,
 * normalizes each, removes duplicates while keeping order, and either stores them or unsets the
 * property when the array is empty.
 */
package oracle.dbtools.baas;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches( value= { @PathTemplate(name = "resources", value = "/_/baas-panel/project/:project_id/authorizedOrigins", methods = {"GET", "POST" }) })
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
public class BAASAuthorizedOriginsServlet extends BAASOperationServlet {
  private static final String AUTHORIZED_ORIGINS_PROPERTY = "dynamic.allowed.origins.baas";
  private static final String PROJECT_NOT_AUTHORIZED = "Unauthorized Project to read/modify Authorized Origins";
  private static final String ALLOWED_ORIGINS_NOT_SET = "Allowed Origins not set";
  private static final String INVALID_REQUEST_BODY = "Invalid request body";
  private static final String INVALID_CONTEXT_URI = "Invalid context_uri";

  // Reads through the user_ords_properties view, while writes and removal go through the ORDS
  // package procedures; all three use the same key.
  private static final String READ_AUTHORIZED_ORIGINS_SQL =
      "select value from ords_metadata.user_ords_properties where key = ?";
  private static final String SET_AUTHORIZED_ORIGINS_SQL =
      "begin ORDS_METADATA.ORDS.SET_PROPERTY(p_key => ?, p_value => ?); end;";
  private static final String UNSET_AUTHORIZED_ORIGINS_SQL =
      "begin ORDS_METADATA.ORDS.UNSET_PROPERTY(p_key => ?); end;";

  private final SecureConfiguration secureConfiguration;

  private static final long serialVersionUID = 8116412498540262032L;

  @Inject
  BAASAuthorizedOriginsServlet(Log log, Connection conn, PathTemplates pathTemplates,
      SecureConfiguration secureConfiguration) {
    super(conn, log, pathTemplates);
    this.secureConfiguration = secureConfiguration;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    // The owner check runs before any database access, so a non-owner gets 403 even when no
    // origins are stored.
    if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.OWNER)) {
      BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, PROJECT_NOT_AUTHORIZED);
      return;
    }

    try {
      Set<String> configuredOrigins = readConfiguredOrigins();
      if (configuredOrigins.isEmpty()) {
        BAAS.Response.onError(resp, HttpServletResponse.SC_NOT_FOUND, ALLOWED_ORIGINS_NOT_SET);
        return;
      }

      // items and active are parallel arrays in stored order: active[i] tells whether items[i] is
      // in this set. For example, stored "A B" with only A in the set gives items [A, B] and
      // active [true, false].
      Set<String> activeOrigins = ContextUriOriginVerifier.dynamicAllowedOrigins(secureConfiguration);
      JsonArrayBuilder items = Json.createArrayBuilder();
      JsonArrayBuilder active = Json.createArrayBuilder();
      for (String origin : configuredOrigins) {
        items.add(origin);
        active.add(activeOrigins.contains(origin));
      }

      JsonObject response = Json.createObjectBuilder()
          .add("items", items.build())
          .add("active", active.build())
          .build();
      BAAS.Response.onSuccess(resp, response);
    } catch (SQLException e) {
      log.warning("Failed to read authorized origins: SQLState=" + e.getSQLState() +
          ", vendorCode=" + e.getErrorCode());
      BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Authorized origins unavailable");
    }
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.OWNER)) {
      BAAS.Response.onError(resp, HttpServletResponse.SC_FORBIDDEN, PROJECT_NOT_AUTHORIZED);
      return;
    }

    JsonArray requestBody;
    // The body must be a JSON array; any RuntimeException while parsing, such as malformed JSON or
    // an object in place of an array, becomes 400.
    try (JsonReader reader = Json.createReader(
        new InputStreamReader(req.getInputStream(), StandardCharsets.UTF_8))) {
      requestBody = reader.readArray();
    } catch (RuntimeException e) {
      BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, INVALID_REQUEST_BODY);
      return;
    }

    // Insertion order is kept and entries that normalize to the same origin are stored only once.
    LinkedHashSet<String> normalizedOrigins = new LinkedHashSet<>();
    for (JsonValue value : requestBody) {
      // A single bad element rejects the whole request before anything is written, so no partial
      // list is ever saved.
      if (value == null || value.getValueType() != JsonValue.ValueType.STRING) {
        BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, INVALID_CONTEXT_URI);
        return;
      }
      String rawOrigin = ((JsonString)value).getString();
      if (rawOrigin == null || rawOrigin.isBlank()) {
        BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, INVALID_CONTEXT_URI);
        return;
      }

      try {
        normalizedOrigins.add(ContextUriOriginVerifier.normalizeOrigin(rawOrigin));
      } catch (IllegalArgumentException e) {
        BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, INVALID_CONTEXT_URI);
        return;
      }
    }

    try {
      // An empty array removes the property instead of storing an empty string; a later GET then
      // returns 404.
      if (normalizedOrigins.isEmpty()) {
        unsetAuthorizedOrigins();
      } else {
        // Joined with single spaces to match the whitespace split in readConfiguredOrigins.
        setAuthorizedOrigins(String.join(" ", normalizedOrigins));
      }
      // Success sets only the status and writes no body.
      resp.setStatus(HttpServletResponse.SC_OK);
    } catch (SQLException e) {
      log.warning("Failed to update authorized origins: SQLState=" + e.getSQLState() +
          ", vendorCode=" + e.getErrorCode());
      BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Authorized origins unavailable");
    }
  }

  // Returns an empty set when there is no row or the value is null or blank. The value is split on
  // runs of whitespace, and blank pieces are skipped because leading whitespace makes split
  // produce an empty first element. Repeated origins collapse, and the first occurrence keeps its
  // position.
  private Set<String> readConfiguredOrigins() throws SQLException {
    LinkedHashSet<String> origins = new LinkedHashSet<>();
    try (PreparedStatement stmt = conn.prepareStatement(READ_AUTHORIZED_ORIGINS_SQL)) {
      stmt.setString(1, AUTHORIZED_ORIGINS_PROPERTY);
      try (ResultSet rs = stmt.executeQuery()) {
        if (!rs.next()) {
          return origins;
        }

        String configuredValue = rs.getString(1);
        if (configuredValue == null || configuredValue.isBlank()) {
          return origins;
        }

        String[] values = configuredValue.split("\\s+");
        for (String value : values) {
          if (!value.isBlank()) {
            origins.add(value);
          }
        }
      }
    }
    return origins;
  }

  // Stores the whole space-joined list as the property value, replacing any previous value.
  private void setAuthorizedOrigins(String configuredOrigins) throws SQLException {
    try (PreparedStatement stmt = conn.prepareStatement(SET_AUTHORIZED_ORIGINS_SQL)) {
      stmt.setString(1, AUTHORIZED_ORIGINS_PROPERTY);
      stmt.setString(2, configuredOrigins);
      stmt.execute();
    }
  }

  private void unsetAuthorizedOrigins() throws SQLException {
    try (PreparedStatement stmt = conn.prepareStatement(UNSET_AUTHORIZED_ORIGINS_SQL)) {
      stmt.setString(1, AUTHORIZED_ORIGINS_PROPERTY);
      stmt.execute();
    }
  }
}
