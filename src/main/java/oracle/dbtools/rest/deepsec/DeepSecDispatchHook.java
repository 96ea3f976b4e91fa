/*
 * Checks, before a request is dispatched, that DeepSec has what it needs, and then hands the
 * DeepSec context to a connection applier stored on the request. The before hook reads the context
 * from the request, logs its state, calls enforce and only then applyConnectionContext, so a
 * request missing a token stops with an error before any connection is touched. Both steps do
 * nothing when the context is absent or disabled. enforce is public and static so the
 * post-authentication filter can run the same checks.
 */
package oracle.dbtools.rest.deepsec;

import java.io.IOException;
import java.sql.SQLException;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.auth.challenges.ChallengesProvider;
import oracle.dbtools.auth.deepsec.DeepSecConnectionContextApplier;
import oracle.dbtools.auth.deepsec.DeepSecRequestContext;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.jdbc.DeepSecConfigurationException;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.dispatch.hooks.DispatchHookBase;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.http.errors.UserDefinedResourceException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

@Provides
@Priority(2147483638)
public class DeepSecDispatchHook extends DispatchHookBase implements DispatchHook {
  private static final Logger LOG = Logger.getLogger(DeepSecDispatchHook.class.getName());

  @Override
  public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response)
    throws ServletResponseException, IOException {
    // May be null; the log line and both later steps handle that case.
    DeepSecRequestContext context = DeepSecRequestContext.fromRequest(request);
    LOG.fine(
      "DeepSec dispatch hook entered; method=" + request.getMethod()
        + ", requestURI=" + request.getRequestURI()
        + ", contextPath=" + request.getContextPath()
        + ", servletPath=" + request.getServletPath()
        + ", pathInfo=" + request.getPathInfo()
        + ", secure=" + request.isSecure()
        + ", deepSecContext=" + (context == null ? "absent" : "present")
        + ", deepSecEnabled=" + (context != null && context.enabled()));
    enforce(context);
    applyConnectionContext(request, context);
    // The request is returned as it came in; the hook only checks and acts on the stored applier.
    return request;
  }

  static void applyConnectionContext(HttpServletRequest request, DeepSecRequestContext context) throws ServletResponseException {
    if (context == null || !context.enabled()) {
      return;
    }

    // The applier is found only through this request attribute; if the attribute is unset or holds
    // another type, the step is skipped without error.
    Object value = request.getAttribute(DeepSecConnectionContextApplier.ATTRIBUTE_NAME);
    if (value instanceof DeepSecConnectionContextApplier) {
      try {
        ((DeepSecConnectionContextApplier) value).enableDeepSec(context);
      } catch (DeepSecConfigurationException e) {
        // Configuration faults from the applier are reported with the same reason key as the
        // incomplete runtime settings in enforce, while database errors become internal server
        // errors.
        throw new UserDefinedResourceException(Reason.reason(
            "security.jwt.profile.db.access.token.endpoint",
            Translatables.notTranslatable(e.getMessage())));
      } catch (SQLException e) {
        throw new InternalServerException(e);
      }
    }
  }

  public static void enforce(DeepSecRequestContext context) throws ServletResponseException {
    if (context == null || !context.enabled()) {
      return;
    }
    // The runtime token is checked first, so a server whose DeepSec settings are incomplete
    // reports that, listing the missing settings, before any complaint about the caller's token.
    if (!context.hasRuntimeToken()) {
      throw new UserDefinedResourceException(Reason.reason(
          "security.jwt.profile.db.access.token.endpoint",
          Translatables.notTranslatable("DeepSec runtime OAuth configuration is incomplete. Missing or invalid settings: "
              + context.runtimeOAuth().missingSettings())));
    }
    if (!context.hasEndUserToken()) {
      // A missing end-user token is an authorization failure carrying a Bearer challenge, so the
      // client is told which scheme to use.
      throw new UnauthorizedException(null, CHALLENGES, Reason.reason(
          "Authorization",
          Translatables.notTranslatable("DeepSec end-user bearer token is required.")));
    }
  }

  /**
   * Declared before CHALLENGES because static fields initialise in text order, and CHALLENGES
   * reads this builder while the class loads.
   */
  private static final Challenges CHALLENGE_BUILDER = new ChallengesProvider();
  private static final AuthenticationChallenge[] CHALLENGES = {
      CHALLENGE_BUILDER
          .builder("Bearer")
          .build()
  };
}
