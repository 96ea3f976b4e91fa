/*
 * Answers GET and HEAD requests whose path starts with either well-known prefix with JSON
 * metadata, and declines every other path so later handlers can take it. handle rebuilds the
 * request as a synthetic servlet request rooted at the server's base URI. It then strips the
 * prefix, validates the remaining suffix in raw and decoded form, and asks the metadata service
 * for the protected-resource or authorization-server document. A wrong method, an invalid suffix
 * or a null result each yield an empty 404, while a document is written as JSON with its exact
 * byte length.
 */
package oracle.dbtools.standalone;

import jakarta.json.JsonObject;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.http.servlet.SyntheticRequest;
import oracle.dbtools.plugin.api.logging.Log;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Serves OAuth protected-resource and authorization-server metadata under {@code /.well-known/}.
 */
class WellKnownHandler extends Handler.Abstract {

  private final Log log;
  private final WellKnownMetadataService metadataService;

  private static final String PROTECTED_RESOURCE_PREFIX = "/.well-known/oauth-protected-resource/";
  private static final String AUTHORIZATION_SERVER_PREFIX = "/.well-known/oauth-authorization-server/";
  private static final String JSON_CONTENT_TYPE = "application/json";

  WellKnownHandler(Log log, ServletContextHandler ordsContext) {
    this(log, new WellKnownMetadataService(log, ordsContext));
  }

  WellKnownHandler(Log log, WellKnownMetadataService metadataService) {
    this.log = log;
    this.metadataService = metadataService;
  }

  @Override
  public boolean handle(Request request, Response response, Callback callback) throws Exception {
    // Returning false for a null path, or for one outside both prefixes, leaves the request to
    // other handlers; both prefixes end in a slash, so the bare
    // "/.well-known/oauth-protected-resource" is not handled here.
    final String path = request.getHttpURI().getPath();
    if (path == null) {
      return false;
    }
    final boolean protectedResourcePath = path.startsWith(PROTECTED_RESOURCE_PREFIX);
    final boolean authorizationServerPath = path.startsWith(AUTHORIZATION_SERVER_PREFIX);
    if (!protectedResourcePath && !authorizationServerPath) {
      return false;
    }

    final String method = request.getMethod();
    // Any other method, compared without case, still counts as handled and gets a 404 rather than
    // being passed on.
    if (!"GET".equalsIgnoreCase(method) && !"HEAD".equalsIgnoreCase(method)) {
      writeStatus(response, callback, HttpStatus.NOT_FOUND_404);
      return true;
    }

    final HttpServletRequest rootBasedRequest = buildRootBasedRequest(request);
    final JsonObject metadata;
    if (protectedResourcePath) {
      // For "/.well-known/oauth-protected-resource/ords/api" the suffix is "ords/api", which must
      // pass isValidSuffix before the service sees it.
      final String resourcePath = extractSuffix(path, PROTECTED_RESOURCE_PREFIX);
      if (!isValidSuffix(resourcePath)) {
        writeStatus(response, callback, HttpStatus.NOT_FOUND_404);
        return true;
      }
      metadata = metadataService.protectedResourceMetadata(rootBasedRequest, resourcePath);
    } else {
      final String issuerPath = extractSuffix(path, AUTHORIZATION_SERVER_PREFIX);
      if (!isValidSuffix(issuerPath)) {
        writeStatus(response, callback, HttpStatus.NOT_FOUND_404);
        return true;
      }
      metadata = metadataService.authorizationServerMetadata(rootBasedRequest, issuerPath);
    }
    // A null result from the service gets the same 404 as an invalid suffix.
    if (metadata == null) {
      writeStatus(response, callback, HttpStatus.NOT_FOUND_404);
      return true;
    }
    writeJson(request, response, callback, metadata);
    return true;
  }

  private HttpServletRequest buildRootBasedRequest(Request request) {
    final String path = request.getHttpURI().getPath();
    final String query = request.getHttpURI().getQuery();
    // The query stays on the relative path so the synthetic request sees it; only Host is copied,
    // as a flat name/value list, and an empty array is passed when the client sent none.
    final String relativePath = query == null ? path : path + "?" + query;
    final ArrayList<String> headerPairs = new ArrayList<>();
    addHeaderPair(request, headerPairs, HttpHeader.HOST);
    if (headerPairs.isEmpty()) {
      return new SyntheticRequest(request.getMethod(), URI.create(buildRequestBaseUri(request)), relativePath, StreamCopy.emptyStream(),
          new String[0]);
    }
    return new SyntheticRequest(request.getMethod(), URI.create(buildRequestBaseUri(request)), relativePath, StreamCopy.emptyStream(),
        headerPairs.toArray(String[]::new));
  }

  private void addHeaderPair(Request request, ArrayList<String> headerPairs, HttpHeader header) {
    final String value = request.getHeaders().get(header);
    if (value != null) {
      headerPairs.add(header.asString());
      headerPairs.add(value);
    }
  }

  private String buildRequestBaseUri(Request request) {
    final String scheme = request.isSecure() ? "https" : "http";
    final int port = request.getHttpURI().getPort() > 0 ? request.getHttpURI().getPort() : "https".equalsIgnoreCase(scheme) ? 443 : 80;
    final StringBuilder absolute = new StringBuilder();
    absolute.append(scheme).append("://").append(Request.getServerName(request));
    if (!("http".equalsIgnoreCase(scheme) && port == 80)
        && !("https".equalsIgnoreCase(scheme) && port == 443)) {
      absolute.append(':').append(port);
    }
    absolute.append('/');
    return absolute.toString();
  }

  private void writeJson(Request request, Response response, Callback callback, JsonObject json) throws Exception {
    // Content-Length is the byte count of the UTF-8 body, not the string length; a HEAD request
    // gets the same headers but no body.
    final byte[] body = json.toString().getBytes(UTF_8);
    final HttpFields.Mutable headers = response.getHeaders();
    headers.put(HttpHeader.CONTENT_TYPE, JSON_CONTENT_TYPE);
    headers.put(HttpHeader.CONTENT_LENGTH, body.length);
    response.setStatus(HttpStatus.OK_200);
    log.fine("[WellKnown] Served " + request.getHttpURI().getPath());
    if ("HEAD".equalsIgnoreCase(request.getMethod())) {
      response.write(false, null, callback);
    } else {
      response.write(true, ByteBuffer.wrap(body), callback);
    }
  }

  private void writeStatus(Response response, Callback callback, int status) {
    response.setStatus(status);
    response.write(false, null, callback);
  }

  private String extractSuffix(String path, String prefix) {
    return path.substring(prefix.length());
  }

  /**
   * Both the raw and the decoded suffix must pass, so a percent-encoded dot segment that decodes
   * to ".." is rejected even though its raw form passes; a suffix that fails to decode becomes
   * null and is rejected too.
   */
  static boolean isValidSuffix(String suffix) {
    final String decoded = decodeSuffix(suffix);
    return !hasInvalidSegments(suffix) && !hasInvalidSegments(decoded);
  }

  // Rejects empty or absolute suffixes, empty inner segments and dot segments; a trailing slash is allowed
  private static boolean hasInvalidSegments(String suffix) {
    if (suffix == null || suffix.isEmpty() || suffix.startsWith("/")) {
      return true;
    }

    // The -1 limit keeps trailing empty strings: "a/" splits to ["a", ""] and passes, while "a//b"
    // splits to ["a", "", "b"] and fails on the empty inner segment.
    final String[] segments = suffix.split("/", -1);
    for (int i = 0; i < segments.length; i++) {
      final String segment = segments[i];
      final boolean lastSegment = i == segments.length - 1;
      if (segment.isEmpty()) {
        if (!lastSegment) {
          return true;
        }
        continue;
      }
      if (".".equals(segment) || "..".equals(segment)) {
        return true;
      }
    }
    return false;
  }

  private static String decodeSuffix(String suffix) {
    try {
      return URLEncoding.decode(suffix);
    } catch (RuntimeException ex) {
      return null;
    }
  }

  /**
   * Only writeJson reads this, when a request is served, so its place at the end of the class does
   * not matter.
   */
  private static final Charset UTF_8 = StandardCharsets.UTF_8;
}
