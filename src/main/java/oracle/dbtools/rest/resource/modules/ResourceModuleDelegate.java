package oracle.dbtools.rest.resource.modules;

import jakarta.json.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The templates of some resource modules. A request whose path and method match a template's
 * handler is answered by running the handler's PL/SQL block: each {@code :name} in the block is a
 * positional bind, {@code :body}/{@code :body_text} the request body, {@code :status} and
 * {@code :response} out parameters giving the HTTP status and the JSON answer, any other name a
 * template parameter or else a query parameter.
 */
public final class ResourceModuleDelegate {
  /**
   * A bind is a colon and a name not preceded by a colon or word character, so "a:b" and "::x" are
   * skipped and ":=" never matches.
   */
  private static final Pattern BIND = Pattern.compile("(?<![:\\w]):([A-Za-z_]\\w*)");

  record Handler(String uriTemplate, String method, String source) {
    /** The template parameters when the path matches, else null. */
    Map<String, String> match(final String path) {
      // The limit -1 keeps trailing empty segments, so "/emp/" splits to ["", "emp", ""] and does
      // not match the template "/emp".
      final String[] want = uriTemplate.split("/", -1);
      final String[] have = path.split("/", -1);
      final Map<String, String> parameters = new HashMap<>();
      for (int i = 0; i < want.length; i++) {
        // A ":name*" segment takes the rest of the path joined by "/": "/files/:p*" on
        // "/files/a/b" gives p = "a/b"; Math.min yields "" when the path is shorter.
        if (want[i].startsWith(":") && want[i].endsWith("*")) {
          parameters.put(want[i].substring(1, want[i].length() - 1),
              String.join("/", Arrays.copyOfRange(have, Math.min(i, have.length), have.length)));
          return parameters;
        }
        if (i >= have.length) {
          return null;
        }
        // A ":name" segment needs a non-empty path segment; an empty one falls through to the
        // literal compare and fails.
        if (want[i].startsWith(":") && !have[i].isEmpty()) {
          parameters.put(want[i].substring(1), have[i]);
        } else if (!want[i].equals(have[i])) {
          return null;
        }
      }
      return want.length == have.length ? parameters : null;
    }
  }

  private final Connection conn;
  private final List<Handler> handlers;

  ResourceModuleDelegate(final Connection conn, final List<Handler> handlers) {
    this.conn = conn;
    this.handlers = handlers;
  }

  /**
   * @return false when no template handler matches the request, true when one answered it
   */
  public boolean service(final ServletRequest req, final ServletResponse resp) throws ServletException, IOException {
    final HttpServletRequest request = (HttpServletRequest) req;
    final HttpServletResponse response = (HttpServletResponse) resp;
    final String path = request.getRequestURI().substring(request.getContextPath().length());
    for (final Handler handler : handlers) {
      final Map<String, String> parameters = handler.method().equalsIgnoreCase(request.getMethod()) ? handler.match(path) : null;
      if (parameters != null) {
        run(handler, parameters, request, response);
        return true;
      }
    }
    return false;
  }

  private void run(final Handler handler, final Map<String, String> parameters, final HttpServletRequest request,
      final HttpServletResponse response) throws IOException {
    final List<String> binds = new ArrayList<>();
    final Matcher m = BIND.matcher(handler.source());
    final StringBuilder sql = new StringBuilder();
    // Each bind becomes a positional "?" in order, so binds.get(i) is parameter i + 1; a name used
    // twice is bound twice.
    while (m.find()) {
      binds.add(m.group(1).toLowerCase());
      m.appendReplacement(sql, "?");
    }
    m.appendTail(sql);
    String body = null;
    int status = 200;
    String answer = null;
    try (CallableStatement stmt = conn.prepareCall(sql.toString())) {
      for (int i = 0; i < binds.size(); i++) {
        switch (binds.get(i)) {
          case "status" -> stmt.registerOutParameter(i + 1, Types.INTEGER);
          case "response" -> stmt.registerOutParameter(i + 1, Types.CLOB);
          case "body", "body_text" -> {
            // The input stream can be read only once, so the body is read on first use and reused
            // for every body or body_text bind.
            if (body == null) {
              body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            }
            stmt.setString(i + 1, body);
          }
          // A template parameter wins over a query parameter of the same name; when neither exists
          // the bind is null.
          default -> stmt.setString(i + 1, parameters.containsKey(binds.get(i)) ? parameters.get(binds.get(i))
              : request.getParameter(binds.get(i)));
        }
      }
      stmt.execute();
      for (int i = 0; i < binds.size(); i++) {
        if ("status".equals(binds.get(i)) && stmt.getObject(i + 1) != null) {
          status = stmt.getInt(i + 1);
        } else if ("response".equals(binds.get(i))) {
          answer = stmt.getString(i + 1);
        }
      }
    } catch (final SQLException e) {
      // Any SQL failure becomes 500 with a fixed JSON message; the exception's details are not
      // written to the response.
      status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
      answer = Json.createObjectBuilder().add("error", "Resource module handler failed").build().toString();
    }
    response.setStatus(status);
    if (answer != null) {
      response.setContentType("application/json");
      response.getWriter().print(answer);
      response.getWriter().flush();
    }
  }
}
