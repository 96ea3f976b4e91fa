/*
 * Publishes a project's RSA signing public key as a JSON Web Key Set. doGet calls getSigningKey,
 * which runs a PL/SQL block for the project and returns the key CLOB as a stream when the status
 * is 200. getPublicKey then base64-decodes that text into DER bytes and parses them as an
 * X.509-encoded RSA public key. base64UrlFromBigInt turns the modulus and exponent into the JWK
 * "n" and "e" members. Backend failures answer 503; a key that cannot be parsed is logged and
 * answers 500.
 */
package oracle.dbtools.baas.onprem;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Base64;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.onprem.OnPremAuthMessages;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-services/idm/signingKey/:project_id/jwk"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
public class BAASJWKServlet extends BAASOperationServlet {

  /**
   * Every project's key is published under this same fixed key id.
   */
  private static final String KEY_KID = "SIGNING_KEY";

  @Inject
  public BAASJWKServlet(Connection conn, Log log, PathTemplates pathTemplates) {
    super(conn, log, pathTemplates);
  }

  public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

    InputStream keyDer;
    try {
      // Any failure, including a non-200 status, maps to 503. getSigningKey has already logged it.
      keyDer = getSigningKey();
    } catch (Exception e) {
      BAAS.Response.onError(resp, HttpURLConnection.HTTP_UNAVAILABLE, "Signing key unavailable");
      return;
    }

    RSAPublicKey publicKey;
    try {
      publicKey = getPublicKey(keyDer);
    } catch (Exception e) {
      log.warning(OnPremAuthMessages.operationFailure(OnPremAuthMessages.Operation.GET_SIGNING_KEY, HttpURLConnection.HTTP_INTERNAL_ERROR, OnPremAuthMessages.Reason.INVALID_PROVIDER_RESPONSE));
      BAAS.Response.onError(resp, HttpURLConnection.HTTP_INTERNAL_ERROR, "Signing keys unavailable");
      return;
    }

    // For example, the common exponent 65537 gives the bytes 01 00 01, which encode as "AQAB".
    String n = base64UrlFromBigInt(publicKey.getModulus());
    String e = base64UrlFromBigInt(publicKey.getPublicExponent());

    // Builds the set with exactly one RSA key marked for RS256 signatures.
    JsonObject jwkObject = Json
        .createObjectBuilder()
        .add("keys", Json.createArrayBuilder()
            .add(Json.createObjectBuilder()
                .add("n", n)
                .add("e", e)
                .add("kid", KEY_KID)
                .add("kty", "RSA")
                .add("alg", "RS256")
            )
        )
        .build();

    BAAS.Response.onSuccess(resp, jwkObject);
  }

  private InputStream getSigningKey() throws Exception {
    final String projectId = project.getProjectId();
    // Bind positions follow the block's placeholders: 1 is the project id, 2 the CLOB and 3 the
    // numeric status.
    try (CallableStatement stmt = conn.prepareCall(GET_SIGNING_KEY)) {
      stmt.setString(1, projectId);
      stmt.registerOutParameter(2, Types.CLOB); //p_response
      stmt.registerOutParameter(3, Types.INTEGER); //status
      stmt.execute();

      int status = stmt.getInt(3);
      // On a non-200 status the block puts the error response into this CLOB instead of the key,
      // so the stream is read only to discard it.
      final InputStream out = stmt.getClob(2).getAsciiStream();

      if (status != 200) {
        OnPremAuthMessages.discardResponseBody(out);
        log.warning(OnPremAuthMessages.operationFailure(OnPremAuthMessages.Operation.GET_SIGNING_KEY, status, OnPremAuthMessages.Reason.BACKEND_FAILURE));

        // A generic Exception is thrown so that doGet treats this case the same as a SQL failure.
        throw new Exception("Signing key unavailable");
      }
      return out;
    } catch (SQLException e) {
      log.warning(OnPremAuthMessages.operationFailure(OnPremAuthMessages.Operation.GET_SIGNING_KEY, HttpURLConnection.HTTP_UNAVAILABLE, OnPremAuthMessages.Reason.BACKEND_FAILURE));
      throw new Exception("Signing key unavailable");
    }
  }

  /**
   * Expects base64 text of an X.509 SubjectPublicKeyInfo. Malformed bytes, or a key that is not
   * RSA, throw, and doGet maps that to 500.
   */
  private static RSAPublicKey getPublicKey(InputStream keyDer)
      throws Exception {
    byte[] keyBytes = inputStreamToDecodedBytes(keyDer);
    X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
    KeyFactory kf = KeyFactory.getInstance("RSA");
    RSAPublicKey rsa = (RSAPublicKey) kf.generatePublic(spec);
    return rsa;
  }

  private static String base64UrlFromBigInt(BigInteger value) {
    byte[] bytes = value.toByteArray();

    // BigInteger.toByteArray is two's complement and adds a zero sign byte when the top bit is
    // set, but a JWK needs unsigned bytes. A 2048-bit modulus gives 257 bytes, which are trimmed
    // to 256 here.
    if (bytes[0] == 0) {
      byte[] tmp = new byte[bytes.length - 1];
      System.arraycopy(bytes, 1, tmp, 0, tmp.length);
      bytes = tmp;
    }
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  /**
   * Reads the whole stream in 4096-byte chunks and then decodes it with the basic Base64 decoder.
   * That decoder rejects line breaks or other characters outside the alphabet with
   * IllegalArgumentException.
   */
  private static byte[] inputStreamToDecodedBytes(InputStream is) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    int nRead;
    byte[] data = new byte[4096];

    while ((nRead = is.read(data, 0, data.length)) != -1) {
      buffer.write(data, 0, nRead);
    }
    buffer.flush();
    byte[] result = buffer.toByteArray();
    return Base64.getDecoder().decode(result);
  }

  /**
   * Calls the signing-key procedure and, on a non-200 status, swaps the CLOB for the serialized
   * error response. The three "?" placeholders are, in order, the project id input, the CLOB
   * output and the status output.
   */
  private static final String GET_SIGNING_KEY =
      new StringBuilder()
          .append("declare \n")
          .append(" t_clob CLOB; \n")
          .append(" l_response json_object_t; \n")
          .append(" status number; \n")
          .append("begin \n")
          .append(" obaas.OBAAS_AUTH_SIGNINGKEY(?, t_clob, l_response, status); \n")
          .append(" if(status <> 200) then \n")
          .append("   t_clob := l_response.to_clob; \n")
          .append(" end if; \n")
          .append(" ? := t_clob; \n")
          .append(" ? := status; \n")
          .append("end;\n").toString();
}
