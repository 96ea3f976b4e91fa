package oracle.dbtools.apex.security;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.regex.Pattern;

import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.ModApexSettings;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.util.Text;

/**
 * Decides whether a PL/SQL gateway request may call the procedure it names: the optional request
 * authentication function must allow the request; the procedure name must be a valid identifier,
 * must not match the default exclusion list (the database's own packages, unless
 * {@code security.disableDefaultExclusionList}) or {@code security.exclusionList}, must match
 * {@code security.inclusionList} when one is set, and must be allowed by the optional
 * {@code security.requestValidationFunction}. Decisions about names are cached in the
 * {@link ValidatedProceduresCache}.
 */
public class Security {
  private static final String[] DEFAULT_EXCLUSION_LIST = { "sys.*", "dbms_*", "utl_*", "owa_*", "owa.*", "htp.*", "htf.*",
      "wpg_docload.*", "ctxsys.*", "mdsys.*", "ordsys.*", "xdb.*" };
  private static final String CALL_FUNCTION = "begin ? := case when %s then 1 else 0 end; end;";

  private final ModApexContext ctx;
  private final SecureConfiguration conf;
  /**
   * Stays true unless authenticateRequest calls a configured function; with none configured every
   * request counts as authenticated.
   */
  private boolean authenticated = true;
  private int errorCode;

  /**
   * @param ctx the request
   */
  public Security(final ModApexContext ctx) {
    this.ctx = ctx;
    this.conf = ctx.getConfiguration();
  }

  /**
   * Ask the request authentication function, when one is configured, whether the request may go on
   * @throws UnsupportedCallbackException if the caller's credentials cannot be obtained
   * @throws IOException if the function cannot be called
   */
  public void authenticateRequest() throws UnsupportedCallbackException, IOException {
    final String function = conf.get(ModApexSettings.SECURITY_REQUEST_AUTHENTICATION_FUNCTION);
    if (function != null && !function.isBlank()) {
      authenticated = call(function, null);
    }
  }

  /**
   * @return true if the request may call its procedure; else see {@link #getErrorCode()}
   */
  public boolean isValidRequest() {
    final String name = getProcedureName();
    if (!DatabaseIdentifiers.isValidQualifiedIdentifier(name)) {
      errorCode = 404;
      return false;
    }
    // The name is checked before authentication, so an invalid name gives 404 even when
    // authentication failed.
    if (!authenticated) {
      errorCode = 403;
      return false;
    }
    // The leading ! is dropped for the lists and the validation function. The cache key keeps the
    // full name, so "p" and "!p" are cached apart.
    final String procedure = name.startsWith("!") ? name.substring(1) : name;
    final ValidatedProceduresCache cache = ctx.getValidatedProceduresCache();
    // The key also holds the request URL and the database version, so the same name under another
    // URL or database is checked afresh.
    final ValidateProcedureRequest key = new ValidateProcedureRequest(
        ctx.getHttpServletRequest().getRequestURL().toString(), name, ctx.getDatabaseVersion());
    Boolean valid = cache.get(key);
    if (valid == null) {
      try {
        valid = validate(procedure);
      } catch (IOException e) {
        ctx.handleError(e);
        errorCode = 500;
        return false;
      }
      // Only decisions are cached. A check that failed with an IOException returns 500 before this
      // line and is tried again on the next request.
      cache.put(key, valid);
    }
    errorCode = valid ? 0 : 403;
    return valid;
  }

  /**
   * @return 404 for a name that is not a procedure name, 403 for a refused procedure, 500 when the
   *         check failed, 0 when the request is valid
   */
  public int getErrorCode() {
    return errorCode;
  }

  /**
   * @return the procedure the request names
   */
  public String getProcedureName() {
    return ctx.getProcedureName();
  }

  private boolean validate(final String procedure) throws IOException {
    if (!Boolean.parseBoolean(conf.get(ModApexSettings.SECURITY_DISABLE_DEFAULT_EXCLUSION_LIST))
        && matches(DEFAULT_EXCLUSION_LIST, procedure)) {
      return false;
    }
    if (matches(Text.commaDelimited(conf.get(ModApexSettings.SECURITY_EXCLUSION_LIST)), procedure)) {
      return false;
    }
    final String[] inclusions = Text.commaDelimited(conf.get(ModApexSettings.SECURITY_INCLUSION_LIST));
    // An empty inclusion list lets through every name that passed the exclusion lists.
    if (inclusions.length > 0 && !matches(inclusions, procedure)) {
      return false;
    }
    final String function = conf.get(ModApexSettings.SECURITY_REQUEST_VALIDATION_FUNCTION);
    return function == null || function.isBlank() || call(function, procedure);
  }

  /**
   * @param patterns procedure names, {@code *} standing for any text
   * @param procedure a procedure name
   * @return true if the name matches one of the patterns, ignoring case
   */
  private static boolean matches(final String[] patterns, final String procedure) {
    for (final String pattern : patterns) {
      // Each pattern is quoted, and every * closes the quote, adds .* and reopens it. For example
      // "dbms_*" becomes \Qdbms_\E.*\Q\E, so _ and . match only themselves.
      final String regex = ("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q");
      if (Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(procedure).matches()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Call a configured boolean PL/SQL function
   * @param function the function's name
   * @param argument its argument, none when null
   * @return the function's answer
   * @throws IOException if the function is not a valid name or cannot be called
   */
  private boolean call(final String function, final String argument) throws IOException {
    if (!DatabaseIdentifiers.isValidConfiguredProcedureName(function)) {
      throw new IOException("Not a valid function name: " + function);
    }
    // With an argument, "f" becomes "begin ? := case when f(?) then 1 else 0 end; end;". The name
    // is pasted into the SQL text and is checked first, while the argument is bound.
    final String sql = String.format(CALL_FUNCTION, function + (argument == null ? "" : "(?)"));
    try (CallableStatement stmt = ctx.getConnection().prepareCall(sql)) {
      stmt.registerOutParameter(1, Types.INTEGER);
      if (argument != null) {
        stmt.setString(2, argument);
      }
      stmt.execute();
      // The SQL maps the function's boolean to 1 or 0; only 1 allows.
      return stmt.getInt(1) == 1;
    } catch (SQLException e) {
      throw new IOException(e);
    }
  }
}
