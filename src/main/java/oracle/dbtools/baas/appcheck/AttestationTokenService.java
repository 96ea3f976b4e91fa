/*
 * Mints and checks signed access tokens by calling stored database procedures over one JDBC
 * connection supplied at construction. mintToken validates its arguments and builds a JSON auth
 * object from the subject, provider id and attestation result. It passes that object, a
 * space-joined scope and a lifetime to an anonymous PL/SQL block, which returns a status and a
 * JSON response holding access_token. validateToken bounds the token's length, sends it with a
 * Bearer prefix and a fixed three-part scope to a verifying block, and returns either the nested
 * auth claims or the whole payload. The expiry helpers decode the token's middle segment locally
 * without checking any signature.
 */
package oracle.dbtools.baas.appcheck;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.util.Base64;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Service for minting and validating OBaaS attestation tokens.
 *
 * <p>Verification behavior:
 * - On parse/format failures: throws TokenValidationException
 * - On verification failures: throws TokenValidationException (no null path).
 */
public class AttestationTokenService {

  /**
   * Used when the caller passes no scopes, or only null and blank entries; see toScope.
   */
  private static final String DEFAULT_SCOPE = "baas-auth";
  /**
   * This space-separated scope list is sent on every verification, whatever scopes the token was
   * minted with.
   */
  private static final String VERIFY_SCOPE = "baas-auth baas-database baas-storage";
  /**
   * Upper bound on token characters that validateToken accepts before any database round trip;
   * longer input is rejected as INVALID_FORMAT.
   */
  private static final int MAX_APP_CHECK_TOKEN_LENGTH = 8192;

  /**
   * Every call prepares its own statement on this connection, and the service never closes it, so
   * its lifetime belongs to whoever built the service.
   */
  private final Connection conn;
  private final Log log;

  public AttestationTokenService(Connection conn, Log log) {
    this.conn = java.util.Objects.requireNonNull(conn, "conn is required");
    this.log = java.util.Objects.requireNonNull(log, "log is required");
  }

  /**
   * Mints an OBaaS-compatible JWT.
   *
   * @param audience project ID
   * @param providerId appCheckKey
   * @param result verification result
   * @param subject user ID (may be null for anonymous)
   * @param scopes scope set
   * @param ttlSeconds token lifetime
   * @return access token
   */
  public String mintToken(String audience,
                          String providerId,
                          AttestationResult result,
                          String subject,
                          Set<String> scopes,
                          int ttlSeconds) {
    // These argument checks run before any JSON or database work, so a bad call fails with
    // IllegalArgumentException and never reaches the procedure.
    if (audience == null || audience.isBlank()) {
      throw new IllegalArgumentException("audience is required");
    }
    if (ttlSeconds <= 0) {
      throw new IllegalArgumentException("ttlSeconds must be > 0");
    }
    if (providerId == null || providerId.isBlank()) {
      throw new IllegalArgumentException("providerId is required");
    }

    // A null or blank subject becomes the literal anonymous, which is then written to both sub and
    // user_id.
    String resolvedSubject = (subject == null || subject.isBlank()) ? "anonymous" : subject;
    String scope = toScope(scopes);

    // Build auth payload similar to OBaaS auth object
    JsonObject authPayload = Json.createObjectBuilder()
      .add("sub", resolvedSubject)
      .add("user_id", resolvedSubject)
      .add("user_displayname", "AppCheck")
      .add("email_verified", "true")
      .add("provider", providerId)
      .add("appCheckKey", providerId)
      .add("idp_name", providerId)
      .add("attestation_action", (result != null && result.getAction() != null) ? result.getAction() : "")
      .add("attestation_score", (result != null) ? result.getScore() : 0.0)
      .build();

    // A null result still yields a payload, with an empty attestation_action and a score of 0.0;
    // the provider id is repeated under provider, appCheckKey and idp_name.
    return mintTokenInDb(audience, authPayload, scope, ttlSeconds);
  }

  /**
   * Unchecked exception carrying a Reason, so callers can branch on getReason instead of on
   * messages, which stay generic throughout this service.
   */
  public static class TokenValidationException extends RuntimeException {
    private final Reason reason;

    public enum Reason {
      INVALID_FORMAT,
      INVALID_SIGNATURE,
      EXPIRED
    }

    public TokenValidationException(Reason reason, String message) {
      super(message);
      this.reason = reason;
    }

    public TokenValidationException(Reason reason, String message, Throwable cause) {
      super(message, cause);
      this.reason = reason;
    }

    public Reason getReason() {
      return reason;
    }
  }

  /**
   * Validates a token and returns its auth payload or throws on failure.
   */
  public JsonObject validateToken(String token) {
    // Null, blank and overlong tokens are rejected locally without a database call.
    if (token == null || token.isBlank()) {
      throw new TokenValidationException(TokenValidationException.Reason.INVALID_FORMAT, "Invalid attestation token");
    }

    if (token.length() > MAX_APP_CHECK_TOKEN_LENGTH) {
      throw new TokenValidationException(TokenValidationException.Reason.INVALID_FORMAT, "Invalid attestation token");
    }

    try {
      // verifyTokenInDb throws TokenValidationException itself on a non-200 status, a missing
      // payload or a SQL error.
      JsonObject verifyResult = verifyTokenInDb(token, VERIFY_SCOPE);

      // Prefer the nested auth claims when present.
      if (verifyResult.containsKey("auth") && !verifyResult.isNull("auth")) {
        return verifyResult.getJsonObject("auth");
      }

      // When there is no non-null auth member, the whole verification payload is returned as the
      // claims.
      return verifyResult;
    } catch (TokenValidationException e) {
      log.warning(AppCheckMessages.logMessage(
        AppCheckMessages.Operation.TOKEN_VALIDATE,
        AppCheckMessages.Reason.TOKEN_VALIDATION_FAILED));
      // The exception is rethrown unchanged so its Reason survives; the log line carries only
      // fixed operation and reason codes, never the token.
      throw e;
    } catch (Exception e) {
      log.warning(AppCheckMessages.logMessage(
        AppCheckMessages.Operation.TOKEN_VALIDATE,
        AppCheckMessages.Reason.TOKEN_VALIDATION_FAILED));
      // Any other failure, such as malformed JSON in the returned payload, is wrapped as
      // INVALID_FORMAT with the original exception as its cause.
      throw new TokenValidationException(TokenValidationException.Reason.INVALID_FORMAT, "Invalid attestation token", e);
    }
  }

  /**
   * Checks expiration by inspecting the token payload (does not verify signature).
   */
  public boolean isTokenExpired(String token) {
    try {
      // Reads exp from the unverified payload; any failure, including a null token, bad Base64, or
      // a missing or non-numeric exp, counts as expired.
      JsonObject payload = parsePayloadUnverified(token);
      long exp = payload.getJsonNumber("exp").longValue();
      // The comparison is strictly greater-than, so a token whose exp equals the current second is
      // still live: exp 1000 at now 1000 returns false.
      return Instant.now().getEpochSecond() > exp;
    } catch (Exception e) {
      return true;
    }
  }

  /**
   * @return token expiration instant.
   */
  public Instant getTokenExpiration(String token) {
    // Unlike isTokenExpired, failures propagate here: IllegalArgumentException for a token without
    // three segments or with bad Base64, and a runtime exception if exp is missing or not a
    // number.
    JsonObject payload = parsePayloadUnverified(token);
    long exp = payload.getJsonNumber("exp").longValue();
    return Instant.ofEpochSecond(exp);
  }

  /**
   * Six positional binds in order: the auth JSON text parsed into json_object_t, the project id,
   * the scope and the TTL, then the status and the stringified response as out parameters.
   * mintTokenInDb must keep its indexes in this order.
   */
  private static final String MINT_TOKEN_PLSQL = new StringBuilder()
    .append("DECLARE ")
    .append("    auth_obj      json_object_t := json_object_t.parse(?); ")
    .append("    response_obj  json_object_t; ")
    .append("    status_num    NUMBER; ")
    .append("BEGIN ")
    .append("    BAASSYS.DBMS_BAAS.OBAAS_GENERATE_TOKEN( ")
    .append("        PROJECT_ID     => ?, ")
    .append("        AUTH           => auth_obj, ")
    .append("        SCOPE          => ?, ")
    .append("        TTL_IN_SEC     => ?, ")
    .append("        P_RESPONSE     => response_obj, ")
    .append("        STATUS         => status_num ")
    .append("    ); ")
    .append("    ? := status_num; ")
    .append("    ? := response_obj.stringify; ")
    .append("END; ")
    .toString();

  // Contract:
  // - auth_object is the payload out parameter (json_object_t).
  // - The payload is returned as a JSON CLOB.
  private static final String VERIFY_TOKEN_PLSQL = new StringBuilder()
    .append("DECLARE ")
    .append("    l_payload      json_object_t; ")
    .append("    l_payload_c    clob := null; ")
    .append("    l_status       number; ")
    .append("BEGIN ")
    .append("    l_status := BAASSYS.DBMS_BAAS.IS_VALID_CLIENT_REQUEST( ")
    .append("        jwt_received => ?, ")
    .append("        current_user => ?, ")
    .append("        auth_object => l_payload, ")
    .append("        scope => ? ")
    .append("    ); ")
    .append("    if (l_payload is not null) then ")
    .append("      l_payload_c := l_payload.to_clob; ")
    .append("    end if; ")
    .append("    ? := l_status; ")
    .append("    ? := l_payload_c; ")
    .append("END; ")
    .toString();

  /**
   * Runs MINT_TOKEN_PLSQL and turns its status and response into an access token string; every
   * failure surfaces as a RuntimeException with a fixed message.
   */
  private String mintTokenInDb(String projectId, JsonObject authPayload, String scope, int ttlSeconds) {
    try (CallableStatement statement = conn.prepareCall(MINT_TOKEN_PLSQL)) {
      statement.setString(1, authPayload.toString());
      statement.setString(2, projectId);
      statement.setString(3, scope);
      statement.setInt(4, ttlSeconds);
      // Out binds 5 and 6 match the last two placeholders: status first, then the response.
      statement.registerOutParameter(5, Types.INTEGER);
      statement.registerOutParameter(6, Types.CHAR);
      statement.execute();

      int status = statement.getInt(5);
      String jsonResponse = statement.getString(6);
      final JsonObject response;
      try {
        // The response is parsed before the status check, so an unparseable body is logged
        // together with its status. A null response throws when the reader is built and is caught
        // the same way.
        response = Json.createReader(new StringReader(jsonResponse)).readObject();
      } catch (RuntimeException e) {
        log.warning(AppCheckMessages.logMessage(
          AppCheckMessages.Operation.TOKEN_MINT,
          AppCheckMessages.Reason.TOKEN_MINT_FAILED,
          status));
        throw new RuntimeException("Token generation failed", e);
      }
      // Only status 200 counts as success; any other value, for example 400, is logged and
      // rejected even when the response parsed.
      if (status != 200) {
        log.warning(AppCheckMessages.logMessage(
          AppCheckMessages.Operation.TOKEN_MINT,
          AppCheckMessages.Reason.TOKEN_MINT_FAILED,
          status));
        throw new RuntimeException("Token generation failed");
      }
      // getString throws a runtime exception if access_token is missing or is not a string.
      return response.getString("access_token");
    } catch (SQLException e) {
      // try-with-resources closes the statement on every path, including this wrapped SQL failure.
      throw new RuntimeException("Token generation failed", e);
    }
  }

  /**
   * Runs VERIFY_TOKEN_PLSQL and returns the payload JSON, turning every failure into a
   * TokenValidationException.
   */
  private JsonObject verifyTokenInDb(String token, String scope) {
    try (CallableStatement statement = conn.prepareCall(VERIFY_TOKEN_PLSQL)) {
      // Pass the Bearer-prefixed token; current_user is NULL.
      statement.setString(1, asBearerToken(token));
      statement.setNull(2, Types.VARCHAR);
      statement.setString(3, scope);
      statement.registerOutParameter(4, Types.INTEGER);
      // PL/SQL OUT clob mapping in JDBC is typically CLOB.
      statement.registerOutParameter(5, Types.CLOB);
      statement.execute();

      // The status is read first, so a rejected token never touches the CLOB out parameter.
      int status = statement.getInt(4);
      // Any status other than 200 maps to INVALID_SIGNATURE.
      if (status != 200) {
        throw new TokenValidationException(TokenValidationException.Reason.INVALID_SIGNATURE, "Invalid attestation token");
      }

      Clob payload = statement.getClob(5);
      // The block leaves the CLOB null when the procedure set no auth object.
      if (payload == null) {
        throw new TokenValidationException(TokenValidationException.Reason.INVALID_FORMAT, "Invalid token payload");
      }

      try {
        // getSubString is 1-based, so position 1 with the full length reads the entire payload.
        return Json.createReader(new StringReader(payload.getSubString(1, (int) payload.length()))).readObject();
      } finally {
        // Releases the driver's CLOB resources even when parsing throws.
        payload.free();
      }
    } catch (SQLException e) {
      throw new TokenValidationException(TokenValidationException.Reason.INVALID_FORMAT, "Invalid attestation token", e);
    }
  }

  /**
   * Decodes the claims segment of a dot-separated three-part token using the URL-safe Base64
   * alphabet and parses it as JSON, without checking any signature.
   */
  private JsonObject parsePayloadUnverified(String token) {
    // split drops trailing empty strings, so a token ending in a dot, such as a.b., yields two
    // parts and is rejected.
    String[] parts = token.split("\\.");
    if (parts.length != 3) {
      throw new IllegalArgumentException("Invalid attestation token");
    }
    // The URL decoder accepts input with or without padding and throws IllegalArgumentException on
    // characters outside the URL-safe alphabet.
    byte[] payloadBytes = Base64.getUrlDecoder().decode(parts[1]);
    return Json.createReader(new StringReader(new String(payloadBytes, StandardCharsets.UTF_8))).readObject();
  }

  /**
   * Joins the non-blank scopes with single spaces in the set's iteration order. A null, empty or
   * all-blank set falls back to DEFAULT_SCOPE: {null, " "} gives baas-auth, and {a, b} gives a b
   * or b a.
   */
  private String toScope(Set<String> scopes) {
    if (scopes == null || scopes.isEmpty()) {
      return DEFAULT_SCOPE;
    }
    String scope = scopes.stream()
      .filter(s -> s != null && !s.isBlank())
      .collect(Collectors.joining(" "));
    return scope.isBlank() ? DEFAULT_SCOPE : scope;
  }

  /**
   * Adds the Bearer prefix unless the token already starts with it, comparing seven characters
   * case-insensitively: bearer abc passes unchanged, while abc becomes Bearer abc.
   */
  private String asBearerToken(String token) {
    if (token.regionMatches(true, 0, "Bearer ", 0, 7)) {
      return token;
    }
    return "Bearer " + token;
  }
}
