/*
 * Serves PL/SQL gateway requests over HTTP. canDispatch claims a request only when a "plsql"
 * connection was injected and PLSQLRequests matches it, and it returns a score that also carries
 * the CORS origins from the trusted-origins setting. service checks CORS and the bot policy, wraps
 * the response and routes by method. Each handler then builds a per-request ModApexContext, stores
 * it as a request attribute, initializes OWA, authenticates and validates through Security, and
 * runs pre-processors before handleRequest executes the procedure and writes the page. Failures
 * surface as thrown HTTP exceptions rather than sendError calls.
 */
package oracle.dbtools.apex;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import oracle.dbtools.apex.hooks.IProcessor;
import oracle.dbtools.apex.hooks.ProcessorRegistry;
import oracle.dbtools.apex.security.Security;
import oracle.dbtools.apex.security.ValidatedProceduresCache;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.db.ApexAvailability;
import oracle.dbtools.common.config.db.EnvironmentDescriptor;
import oracle.dbtools.common.headers.IgnoredResponseHeaders;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.http.ContentDisposition;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.cors.CrossOriginRequests;
import oracle.dbtools.http.cors.CrossOriginSharingConstraints;
import oracle.dbtools.http.dispatch.PriorityDispatchScore;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.http.plsql.PLSQLRequests;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.listener.icap.InfectedFileException;
import oracle.dbtools.listener.icap.UnavailableException;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.plugin.api.http.annotations.PreHookPolicy;
import oracle.dbtools.plugin.api.http.annotations.PreHookSupport;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

@Provides(DispatchableServlet.class)
@PreHookSupport(PreHookPolicy.DISABLE)
@Priority(Integer.MAX_VALUE)
public class ModApex extends HttpServlet implements DispatchableServlet {

  /**
   * Request attribute key under which initCtx stores the ModApexContext; ctx(req) reads it back,
   * so a handler must call initCtx first and keep using the request it returns.
   */
  public final static String CTX = "apex.ctx";
  private static final boolean COMPRESS = false;
  /**
   * OWA error code for a call with the wrong number or types of arguments; handleRequest maps it
   * to a 400.
   */
  private static final int INCORRECT_ARGUMENTS = 306; 
  private static final long serialVersionUID = 5890874979645864673L;
  /**
   * OWA error code for an undeclared procedure; handleRequest maps it to
   * ProcedureNotFoundException.
   */
  private static final int UNDECLARED_PROCEDURE = 201; //as OWA

  /**
   * Comma-delimited origins from the optional "security.externalSessionTrustedOrigins" setting,
   * possibly null; canDispatch parses it into a new PLSQLDispatchScore on each call.
   */
  private final String allowedOrigins;
  private final SecureConfiguration conf;
  /**
   * Optional "plsql" connection; while it is null canDispatch declines every request.
   */
  private final Connection conn;
  private final CrossOriginRequests cors;
  private final HttpRequests requests;
  private final Log log;
  private final ValidatedProceduresCache validatedProcedureCache;


  /**
   * Wraps every response in service: it drops headers that IgnoredResponseHeaders lists,
   * normalizes Content-Disposition values, and makes the status-with-message and sendError methods
   * throw, so errors have to travel as thrown exceptions.
   */
  private static class DefaultServletResponseWrapper extends HttpServletResponseWrapper {

    private final Log log;

    public DefaultServletResponseWrapper(final Log log, final HttpServletResponse response) {
      super(response);
      this.log = log;
    }

    @Override
    public void addHeader(final String name, String value) {
      if (!IgnoredResponseHeaders.getInstance().isIgnored(name)) {
        // The value parameter is reassigned so that the normalized Content-Disposition, not the
        // raw one, reaches the wrapped response.
        if (HttpHeader.CONTENT_DISPOSITION.matches(name)) {
          final CharSequence normalized = ContentDisposition.normalize(value);
          log.fine("Normalized Content-Disposition from: " + value + " to : " + normalized);
          value = normalized.toString();
        }
        super.addHeader(name, value);
      }
    }

    @Override
    public void flushBuffer() throws IOException {
      super.flushBuffer();
    }

    /**
     * Both sendError overloads throw IllegalStateException instead of writing anything.
     */
    @Override
    @Deprecated
    public void sendError(final int sc) throws IOException {
      throw new IllegalStateException("Raise ServletResponseException instead");
    }
    @Override
    @Deprecated
    public void sendError(final int sc, final String msg) throws IOException {
      throw new IllegalStateException("Raise ServletResponseException instead");
    }

    @Override
    public void setStatus(final int sc) {
      super.setStatus(sc);
    }

    @Override
    @Deprecated
    public void setStatus(final int sc, final String sm) {
      throw new IllegalStateException("Raise ServletResponseException if reporting an error or setStatus(int) otherwise");
    }

  }

  /**
   * Priority-0 user-enabled dispatch score that also serves as the CORS constraints checked in
   * validateCorsPolicy.
   */
  private static final class PLSQLDispatchScore extends PriorityDispatchScore implements CrossOriginSharingConstraints {

    private final CrossOriginSharingPolicy policy;
    private final Set<String> allowedOrigins;

    public PLSQLDispatchScore(final String configuredOrigins) {
      super(DispatchableResourceType.USER_ENABLED_RESOURCE, 0);
      final Iterable<String> origins = Iterables.iterable(Text.commaDelimited(configuredOrigins));
      final int originCount = Iterables.size(origins);
      CrossOriginSharingPolicy policy = CrossOriginSharingPolicy.DENY;
      final Set<String> allowedOrigins = new LinkedHashSet<String>();
      // Any origin entry switches the policy to ALLOW, but "*" entries stay out of the explicit
      // set. For example, entries "A, *" give ALLOW with only A listed, entries "*" alone give
      // ALLOW with an empty set, and no entries keep DENY.
      if (originCount > 0) {
        policy = CrossOriginSharingPolicy.ALLOW;
        for (final String origin: origins) {
          if (!"*".equals(origin)) {
            allowedOrigins.add(origin);
          }
        }
      }
      this.policy = policy;
      this.allowedOrigins = allowedOrigins;
    }

    @Override
    public Iterable<String> allowedOrigins() {
      return allowedOrigins;
    }

    @Override
    public String dynamicAllowedOriginsSource() {
      // There is no dynamic origin source, so only the fixed set applies.
      return null;
    }

    @Override
    public CrossOriginSharingPolicy policy() {
      return policy;
    }

    @Override
    public String toString() {
      final StringBuilder builder = new StringBuilder();
      builder.append("PLSQLDispatchScore");
      return builder.toString();
    }
  }

  /**
   * Injection constructor; conn, targetIdentifier and allowedOrigins are optional and may be null.
   */
  @Inject
  public ModApex(final Log log, final HttpRequests requests, final CrossOriginRequests cors, final SecureConfiguration conf, final ValidatedProceduresCache validatedProcedureCache, final OWAProcedures owaProceduresCache, @Optional @Named("plsql") final Connection conn, @Optional final URLMappingTargetIdentifier targetIdentifier , final ApexBotPolicy apexBotPolicy, @Optional @Named("security.externalSessionTrustedOrigins") String allowedOrigins, final EnvironmentDescriptor environmentDescriptor) {
    this.log = log;
    this.requests = requests;
    this.cors = cors;
    this.conf = conf;
    this.validatedProcedureCache = validatedProcedureCache;
    this.conn = conn;
    this.targetIdentifier = targetIdentifier;
    this.apexBotPolicy = apexBotPolicy;
    this.owaProceduresCache = owaProceduresCache;
    this.allowedOrigins = allowedOrigins;
    this.environmentDescriptor = environmentDescriptor;
  }

  /**
   * Convenience constructor with no target identifier that builds its own ApexBotPolicy from the
   * log.
   */
  public ModApex(final Log log, final HttpRequests requests, final CrossOriginRequests cors, final SecureConfiguration conf, final ValidatedProceduresCache validatedProcedureCache,final OWAProcedures owaProceduresCache, final Connection conn, String allowedOrigins, final EnvironmentDescriptor environmentDescriptor) {
    this(log, requests, cors, conf, validatedProcedureCache, owaProceduresCache, conn, null, new ApexBotPolicy(log), allowedOrigins, environmentDescriptor);
  }

  @Override
  public DispatchScore canDispatch(final ServletRequest request) {
    // Requests without a connection or a PL/SQL match get CANNOT_DISPATCH, which leaves them to
    // other servlets.
    if (conn != null && (PLSQLRequests.matches(request))) {
      return new PLSQLDispatchScore(this.allowedOrigins);
    }
    return DispatchScore.CANNOT_DISPATCH;
  }

  @Override
  public void service(final DispatchScore score, final ServletRequest request, final ServletResponse response) throws ServletException, IOException {
    // The CORS and bot checks run before any context or database work. HEAD is routed through
    // doGet, and handleRequest then skips the body. Any other method gets a 405 that lists the
    // four allowed methods.
    validateCorsPolicy(score, request);
    HttpServletRequest req = (HttpServletRequest) request;
    validateApexBotPolicy(req);
    HttpServletResponse resp = (HttpServletResponse) response;
    resp = new DefaultServletResponseWrapper(log, resp);
    final String method = req.getMethod();
    if ("GET".equalsIgnoreCase(method)) {
            doGet(req, resp);
    } else if ("POST".equalsIgnoreCase(method)) {
          doPost(req, resp);
    } else if ("HEAD".equalsIgnoreCase(method)) {
          doGet(req, resp);
    } else if ("OPTIONS".equalsIgnoreCase(method)) {
          handleOptions(req, resp);
    } else {
      throw new MethodNotAllowedException(new String[]{"GET", "HEAD", "OPTIONS", "POST"});
    }
  }

  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
    // The context is closed by try-with-resources after handleRequest. authenticateRequest and
    // validateRequest return true or throw, so in practice only a pre-processor that reports
    // HANDLED skips handleRequest.
    req = initCtx(req, resp);
    try (ModApexContext ctx = ctx(req)) {
      ctx.getOWA().init(req);     
      Security sec = new Security(ctx);
         if (authenticateRequest(ctx, sec) && validateRequest(ctx, sec) && ProcessorRegistry.preProcess(ctx(req)) != IProcessor.STATUS.HANDLED) {                                 
         handleRequest(req, resp);
      }
    }                                
  }


  /**
   * Unlike GET, POST runs the pre-processors before authentication, and it parses multipart bodies
   * into files before authentication and validation.
   */
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    req = initCtx(req, resp);
    try {
      try (ModApexContext ctx = ctx(req)) {
        ctx(req).getOWA().init(req);
        Security sec = new Security(ctx);
          if (ProcessorRegistry.preProcess(ctx(req)) != IProcessor.STATUS.HANDLED) {    
            try {
              if ((ServletFileUpload.isMultipartContent(req))) {
                FileUpload uploader = new FileUpload(ctx);
                try {
                  uploader.loadFiles();
                } catch (FileUploadException e) {
                  ctx.handleError(e);
                }
              }
              if (authenticateRequest(ctx, sec) && validateRequest(ctx, sec)) {               
                handleRequest(req, resp);
              }
            } catch (InfectedFileException e) {
              throw new BadRequestException(e, new Reason[]{Reason.reason("body", new TranslatableMessage(ApexMessages.class, "ModApex.0", "File Infected.", new Object[0]))});
            } catch (UnavailableException e) {
              throw new ServiceUnavailableException(ServiceUnavailableException.SERVER_ERROR, e, new Reason[0]);
            }
          } 
      }
      } catch (UnavailableException e) {
      throw new ServiceUnavailableException(e, new Reason[0]);
      }
    }

  /**
   * Never returns false: it returns true or throws, and an UnsupportedCallbackException becomes a
   * 500.
   */
  private boolean authenticateRequest(final ModApexContext ctx, final Security sec) throws IOException {
    try {
      sec.authenticateRequest();
      return true;
    } catch (UnsupportedCallbackException e) {
      throw new InternalServerException(e, new Reason[0]);
    }
  }

  private void close(ModApexContext ctx) {
    if (!ctx.isClosed()) {
      Closeables.close(ctx);
    }
    ctx = null;
  }

  private ModApexContext ctx(final HttpServletRequest req) {
    // Returns the context that initCtx placed on this request, or null if initCtx was not applied
    // to it.
    return (ModApexContext)req.getAttribute(CTX);
  }
  
  /**
   * After the same authentication and validation, answers OPTIONS with Allow "GET, HEAD, OPTIONS,
   * POST" and an empty body, without running any procedure.
   */
  private void handleOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    req = initCtx(req, resp);
    try (ModApexContext ctx = ctx(req)) {
      ctx.getOWA().init(req);
      Security sec = new Security(ctx);
      if (authenticateRequest(ctx, sec) && validateRequest(ctx, sec)) {
        resp.setHeader(HttpHeader.ALLOW.text(), Iterables.join(Iterables.iterable(new String[]{"GET", "HEAD", "OPTIONS", "POST"}), ", "));
        resp.setContentLength(0);
      } 
    }
  }

  private void handleRequest(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
    final boolean isHead = "HEAD".equalsIgnoreCase(req.getMethod());
    OWAResults results = null;
       final ModApexContext ctx = ctx(req);
    // Starts the "handleRequest" timer on the context.
    ctx.startTimer("handleRequest");
    //debug 
    if (req.getHeader("HTTP_OAM_REMOTE_USER") !=null) {
      String tenant = req.getHeader("HTTP_OAM_REMOTE_USER");
      String host = req.getHeader("Host");
      if (tenant.indexOf(".") > 0) {
        tenant = tenant.substring(0, tenant.indexOf("."));
        // the host is expected to contain "-<tenant>."
        if (host.indexOf("-" + tenant + ".") == -1) {
       log.severe("\n\n **** USER NOT AUTHENTICATED TO THE CORRECT DOMAIN\n\n");
       log.severe("USER:" + req.getHeader("HTTP_OAM_REMOTE_USER"));
       log.severe("HOST:" + req.getHeader("Host"));
        }
      }
    }
    try {
      // A closed context skips execution. When execution fails, error code 201 becomes not-found
      // and 306 becomes a 400, and any other code falls through with results still null.
      if (!ctx.isClosed() && ctx.getOWA().execute(req)) {
        try {
//          The results from this page can contain a lot of JS stuff from APEX,
//          so the overloaded getPage method takes a boolean to limit whether
//          these things are included, based on whether APEX is available.
            boolean withApexFields = shouldIncludeApexFields(environmentDescriptor);
            results = ctx.getOWA().getPage(withApexFields);
        } catch (SQLException e) {
       log.severe(e);
       throw new InternalServerException(e, new Reason[0]);
        }
      } else if (ctx.getOWA().getErrCode() == UNDECLARED_PROCEDURE) {
        throw new ProcedureNotFoundException(ctx.getProcedureName());        
      } else if (ctx.getOWA().getErrCode() ==  INCORRECT_ARGUMENTS) {
        throw new BadRequestException(new Reason[] { Reason.reason("procedure", new TranslatableMessage(ApexMessages.class, "ModApex.1", "Wrong number or types of arguments in call", new Object[0])) });
      }
     
      if (ctx.isDebug()) {
        ctx.debug("\nGot results length: " + (results == null ? "NULL" : results.getLength()) + "\n");
      }
      // Headers are processed even when results are null if OWA reports a file download. A
      // post-processor may claim the response, and HEAD or a closed context skips the body write.
      // The finally block closes the results on every path.
      if (results != null || ctx.getOWA().isFileDownload()) {
        HeaderUtils.processHeaders(results, ctx);
        if (ProcessorRegistry.postProcess(ctx, results) != IProcessor.STATUS.HANDLED) {
          if (!ctx.isClosed() && !isHead) {
            ctx.write(results);
          }
        }
      } 
    } finally {
      Closeables.close(results);
    }
  }

  /**
   * Builds a fresh ModApexContext for this request and returns a modified request that carries it
   * under CTX. Encoding and I/O failures become a 500.
   */
  private HttpServletRequest initCtx(final HttpServletRequest req, final HttpServletResponse resp) {
    try {
      final ModApexContext ctx = new ModApexContext(log, getServletContext(), req, resp, conf, validatedProcedureCache, owaProceduresCache, conn);
      return this.requests.modify(req).addAttribute(CTX, ctx).build();
    } catch (UnsupportedEncodingException e) {
      throw new InternalServerException(e, new Reason[0]);
    } catch (IOException e) {
      throw new InternalServerException(e, new Reason[0]);
    }
  }

  /**
   * Applies only when the score carries CORS constraints, as PLSQLDispatchScore does. A Forbidden
   * from the CORS check is rethrown as PLSQLGatewayDoesNotSupportCORSException.
   */
  private void validateCorsPolicy(final DispatchScore score, final ServletRequest request) {
    if (request instanceof HttpServletRequest) {
      final HttpServletRequest req = (HttpServletRequest) request;
      if (score instanceof CrossOriginSharingConstraints) {
        try {
          this.cors.validateRequest((CrossOriginSharingConstraints)score, req);
        } catch (ForbiddenException e) {
          throw new PLSQLGatewayDoesNotSupportCORSException(request, e);
        }
      }
    }
  }

  private void validateApexBotPolicy(final HttpServletRequest request) {
    // Refuses with a 403 and a "user-agent" reason when ApexBotPolicy disallows the request; conn
    // and targetIdentifier may be null here.
    if (!this.apexBotPolicy.allowed(request, this.conn, this.targetIdentifier)) {
      throw new ForbiddenException(new Reason[]{Reason.reason("user-agent", new TranslatableMessage("Bot access is not allowed"))});
    }
  }

  /**
   * Never returns false. A valid request yields true; any other request is written to the debug
   * output, reported through ctx.handleError, and then thrown as an HTTP exception.
   */
  private boolean validateRequest(final ModApexContext ctx, final Security sec) throws IOException {
    if (sec.isValidRequest()) {
      return true;
    }

    int errCode;
    // Security codes 201 and 404 map to 404, 403 to 403, 400 to 400, and everything else to 500.
    // For example, code 201 gives 404 with "is not found.", and code 401 gives 500 with "is not
    // allowed."
    if (sec.getErrorCode() != 201 && sec.getErrorCode() != 404) {
      if (sec.getErrorCode() == 403) {
        errCode = 403;
      } else if (sec.getErrorCode() == 400) {
        errCode = 400;
      } else {
        errCode = 500;
      }
    } else {
      errCode = 404;
    }

    ctx.debug("\nProcedure DENIED with Error code: " + sec.getErrorCode());
    ctx.handleError(errCode, "Requested url " + (ctx.getHttpServletRequest().getRequestURL().toString()) + (errCode == 404 ? " is not found." : " is not allowed."));
    switch (errCode) {
      case 400:
        throw new BadRequestException(new Reason[0]);
      case 403:
        throw new ProcedureForbiddenException(sec.getProcedureName());
      case 404:
        throw new ProcedureNotFoundException(sec.getProcedureName());
      default:
        throw new InternalServerException(new Reason[0]);
    }
  }
  
  /**
   * Simple convenience method for describing this check
   */
  public static boolean shouldIncludeApexFields(EnvironmentDescriptor environmentDescriptor) {
    // A null descriptor or any other availability leaves APEX fields out of the page.
    return environmentDescriptor != null && environmentDescriptor.getApexAvailability() == ApexAvailability.AVAILABLE;
  }
  
  /**
   * Consulted by validateApexBotPolicy before any context is created.
   */
  private final ApexBotPolicy apexBotPolicy;
  /**
   * Handed to every ModApexContext built in initCtx.
   */
  private final OWAProcedures owaProceduresCache;
  /**
   * Optional and may be null; only the bot policy receives it.
   */
  private final URLMappingTargetIdentifier targetIdentifier;
  private final EnvironmentDescriptor environmentDescriptor;

}
