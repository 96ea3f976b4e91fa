/*
 * Renders the HTTP error response for one request as HTML, problem JSON or GraphQL-typed JSON,
 * driven by an optional throwable and the response status. A Builder collects the log, timestamp,
 * request id, format, tracing state, trace and error. build() maps the throwable through
 * ERROR_MAPPER into a ServletResponseException. service() resets an uncommitted response while
 * keeping its status and selected headers, lets the mapped error write its own body if it can, and
 * otherwise picks an inner renderer from the negotiated format. The inner renderers read the
 * enclosing instance's error, tracing, trace and request id, so each instance describes exactly
 * one failure; on a committed response the error is only logged and rethrown.
 */
package oracle.dbtools.http.errors;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonWriter;
import jakarta.json.JsonWriterFactory;
import jakarta.json.stream.JsonGenerator;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.errors.Problem;
import oracle.dbtools.common.errors.Reason;
import oracle.dbtools.common.headers.HttpHeaderValue;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.http.HttpErrorCodes;
import oracle.dbtools.common.identifiers.RequestIdentifier;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.locale.LocalePreference;
import oracle.dbtools.common.locale.LocalePreferences;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Template;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.http.CustomHttpHeader;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.HttpStatusCode;
import oracle.dbtools.http.entities.Entities;
import oracle.dbtools.http.entities.EntityHeaders;
import oracle.dbtools.http.servlet.HasServletResponse;
import oracle.dbtools.http.servlet.ServletResponseState;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.errors.ProductErrorMessage.Identifier;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.logging.Log;

public class ResponseRenderer implements HasServletResponse {

  private final ServletResponseException error;
  private final Path externalErrorsFolder;
  private final ErrorResponseFormat format;
  private final boolean isPlsqlGatewayCall;
  private final boolean isGraphQLResponse;
  private final Log log;
  private final RequestIdentifier requestId;
  private final Instant timestamp;
  /**
   * Diagnostic log text, which may be null; it reaches the client only when tracing is ENABLED.
   */
  private final CharSequence trace;
  private final TracingStatus tracing;

  private ResponseRenderer(Log log, ErrorResponseFormat format, boolean isPlsqlGatewayCall, TracingStatus tracing,
      Path externalErrorsFolder, Instant timestamp, RequestIdentifier requestId,
      CharSequence trace, Throwable error, boolean isGraphQLResponse) {
    this.log = log;
    this.format = format;
    this.isPlsqlGatewayCall = isPlsqlGatewayCall;
    this.tracing = tracing;
    this.externalErrorsFolder = externalErrorsFolder;
    this.timestamp = timestamp;
    this.requestId = requestId;
    this.trace = trace;
    this.isGraphQLResponse = isGraphQLResponse;
    // A null throwable leaves error null, and the renderers then derive the problem from the
    // response status code alone.
    this.error = error == null ? null : ERROR_MAPPER.mapError(error);
  }

  /**
   * Returns a Builder seeded with this renderer's log, timestamp, request id, format, gateway
   * flag, trace, tracing and mapped error.
   */
  public Builder modify() {
    return new Builder(log, timestamp, requestId)
        .format(format)
        .isPlsqlGatewayCall(isPlsqlGatewayCall)
        .trace(trace)
        .tracing(tracing)
        .error(error);
  }

  @Override
  public boolean service(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
    HttpServletRequest request = (HttpServletRequest) req;
    HttpServletResponse response = (HttpServletResponse) resp;
    // Created before the try so that both the normal flush and the IOException handler use the
    // same flusher.
    ResponseFlusher flusher = new ResponseFlusher(log, request);
    if (!response.isCommitted()) {
      try {
        // Headers and status are captured before reset() because reset() clears headers, status and
        // buffered body alike; they are restored right after.
        EntityHeaders existingHeaders = preserveHeaders(response);
        int existingStatus = response.getStatus();
        response.reset();
        // reset() cleared the status, so it is put back; for example, a 404 set before this call
        // stays 404 and later drives the template choice and the hasBody check.
        response.setStatus(existingStatus);
        // addHeader rather than setHeader, so a header name with several preserved values keeps
        // all of them after the reset.
        for (Map.Entry<? extends CharSequence, String> entry : existingHeaders.entries()) {
          String header = entry.getKey().toString();
          String value = entry.getValue();
          response.addHeader(header, value);
        }
        // The mapped error gets the first chance to write a complete body; when it reports true,
        // nothing else is rendered.
        boolean hasBody = error == null ? false : error.service(request, response);
        if (hasBody) {
          flusher.flushBuffer(response);
          return true; //we're done
        }
        String method = request.getMethod();
        if (HttpMethod.HEAD.equals(method) || HttpMethod.OPTIONS.equals(method)) {
          //these produce no body
          response.setContentLength(0);
          return false; //we're also done since there's no point in writing anything for a request that can't have a body
        }
        // Read again here, so that a status set during error.service above is the one that decides
        // whether a body is generated.
        int status = response.getStatus();
        //in case we need to generate a response
        if (HttpStatusCode.hasBody(status)) {
          //determine the format to produce
          ErrorResponseFormat format = this.format.choose(request);
          try {
            // GraphQL output is used when the negotiated format is GRAPHQL or the builder flagged
            // a GraphQL response; otherwise an exact JSON choice gets JSON, and any other format
            // falls through to HTML.
            if (ErrorResponseFormat.GRAPHQL != format && !isGraphQLResponse) {
              //JSON and HTML custom rendering isn't needed for GraphQL
              if (ErrorResponseFormat.JSON == format) {
                //produce a JSON error
                JSONRenderer renderer = new JSONRenderer();
                renderer.render(request, response);
              } else {
                //produce an HTML error
                HTMLRenderer renderer = new HTMLRenderer();
                renderer.render(request, response);
              }
            } else {
              //produce a GraphQL error
              GraphQLRenderer renderer = new GraphQLRenderer();
              renderer.render(request, response);
            }
          } catch (EOFException exception) {
            StringBuilder msg = new StringBuilder();
            msg.append("EOFException reported when attempting to write an error response for " + request.getRequestURI() + ". Exception message:");
            msg.append(exception);
            log.fine(msg.toString());
          }
        }
        flusher.flushBuffer(response);
        return true;

      }
      catch (IOException e) {
        // IOExceptions from resetting, rendering or flushing are passed to the flusher and
        // reported to the caller as false.
        flusher.handleIOException(response, e);
        return false;
      }
    }
    if (error != null) {
      //the response is already committed so we can't generate HTML or JSON to return
      String message = "Could not generate servlet response from: " + error + " because response was already committed";
      if (error instanceof BadRequestException) {
        //bad requests are only logged at fine level
        log.fine(message);
        log.fine(error);
      } else {
        //otherwise it is severe
        log.severe(message);
        log.severe(error);
      }
      // Every committed case with an error ends here, so the container sees the failure even
      // though no body could be produced.
      throw new ServletException(error);
    }
    return false;
  }

  /**
   * Chooses which headers survive reset(). With no error, all enumerable headers are kept. With an
   * error, only the internal context path header is kept, because uriRequest reads it back from
   * the response to build links such as the sign-in redirect.
   */
  private EntityHeaders preserveHeaders(HttpServletResponse response) {
    if (error == null) {
      //if there isn't an error, remember all headers so they can be restored after the reset
      return headers(response);
    }
    //if there is an error, only preserve the context path
    //the others are potentially spurious and undesirable
    EntityHeaders.Builder headers = Entities.headers();
    String contextPathValue = InternalHeaders.CONTEXT_PATH.get(response);
    if (contextPathValue != null) {
      headers.add(InternalHeaders.CONTEXT_PATH.name(), contextPathValue);
    }
    return headers.build();
  }

  /**
   * Headers can be enumerated only on a ServletResponseState. Any other response type yields an
   * empty set, so nothing is restored after the reset.
   */
  private EntityHeaders headers(HttpServletResponse response) {
    EntityHeaders.Builder headers = Entities.headers();
    if (response instanceof ServletResponseState) {
      ServletResponseState state = (ServletResponseState) response;
      for (String header : state.getHeaderNames()) {
        for (String value : state.getHeaders(header)) {
          headers.add(header, value);
        }
      }
    }
    return headers.build();
  }

  private int status(HttpServletResponse response) {
    return response.getStatus();
  }

  /**
   * Overrides the request's context path with the internal context path header when it is present,
   * so links built from the URI resolve against that path rather than the servlet's own.
   */
  private UriRequest uriRequest(ServletRequest req, ServletResponse resp) {
    HttpServletRequest request = (HttpServletRequest) req;
    HttpServletResponse response = (HttpServletResponse) resp;
    UriRequest uri = UriRequest.uriRequest(request);
    if (response instanceof ServletResponseState) {
      String contextPath = InternalHeaders.CONTEXT_PATH.get(response);
      if (contextPath != null) {
        return uri.modify().contextPath(contextPath).build();
      }
    }
    return uri;
  }

  /**
   * Shared by the HTML and JSON writers. getOutputStream() throws IllegalStateException when
   * getWriter() was already used on the response; the failure is then logged at warning together
   * with the problem text instead of being propagated.
   */
  private void logIllegalStateException(IllegalStateException ex, String errorInfo) {
    StringBuilder msg = new StringBuilder();
    msg.append("IllegalStateException reported when attempting to write an error response. Exception message:");
    msg.append(ex);
    msg.append(". Error response that could not be written: ");
    msg.append(errorInfo);
    log.warning(msg.toString());
  }

  /**
   * Fills an HTML error template, preferring an external page for the status and locale, and also
   * emits the error reasons as a structured response header.
   */
  private class HTMLRenderer {

    private final ExternalErrorPages externalErrorPages;

    private HTMLRenderer() {
      // Built per renderer from externalErrorsFolder, which the builder leaves null unless it is
      // set.
      externalErrorPages = new ExternalErrorPages(log, externalErrorsFolder);
    }

    /**
     * Adds the reason header first, whatever the template or status. It fills the template only
     * when the status allows a body and a template was found; otherwise no body is written here.
     */
    void render(HttpServletRequest request, HttpServletResponse response) throws IOException {
      int status = status(response);
      UriRequest uri = uriRequest(request, response);
      boolean supportsSignIn = supportsSignIn(error);
      LocalePreference localePreference = LocalePreferences.INSTANCE.preference(request);
      // render error reason in header
      renderErrorReason(localePreference, response);
      //which response template to use
      Template errorTemplate = errorTemplate(status, localePreference);
      //generate a response to the request
      if (HttpStatusCode.hasBody(status) && errorTemplate != null) {
        //set the content type to HTML
        response.setContentType(ContentTypes.HTML.mediaType());
        String reasons;
        // An explicit X-Error-Message header replaces the reasons list; its text is escaped
        // because it goes straight into the HTML.
        if(response.containsHeader(ERROR_REASON_HEADER)) {
            reasons = escapeHtml(response.getHeader(ERROR_REASON_HEADER));
        } else {
          reasons = reasons(localePreference, error == null ? Iterables.empty() : error.reasons());
        }
        String unauthorized = unauthorized(localePreference, uri, status, supportsSignIn);
        String timeStamp = timestamp.toString();
        String requestId = ResponseRenderer.this.requestId.toString();
        Problem.Instance problem;
        if (error == null) {
          // With no error, the problem comes from the status code alone; for example, status 404
          // yields the generic problem for that code, stamped with this request id.
          problem = HttpErrorCodes.of(status).asProblem(ResponseRenderer.this.requestId);
        } else {
          problem = error.problem().with(ResponseRenderer.this.requestId);
        }
        // An empty string keeps the placeholder filled when the problem carries no product error
        // identifier.
        String productErrorCode = problem.id() == null ? "" : problem.id().toString();
        String trace = ResponseRenderer.this.trace == null ? "" : ResponseRenderer.this.trace.toString();
        String debug = debug(localePreference, trace, error);
        //generate the response from the template
        String html = errorTemplate.encode(STATUS_CODE, Integer.toString(status),
                                           STATUS_MESSAGE, HttpStatusCode.message(status),
                                           TIME_STAMP, timeStamp,
                                           REQUEST_ID, requestId,
                                           PRODUCT_ERROR_CODE, productErrorCode,
                                           REASONS, reasons,
                                           UNAUTHORIZED, unauthorized,
                                           DEBUG, debug);
        //generate the response bytes
        writeHtml(html, response, problem);
      }
    }

    /**
     * Returns the debug section only when tracing is ENABLED, and an empty string otherwise so the
     * placeholder disappears. The trace log and the stack trace are both HTML-escaped, and the
     * stack trace is empty when there is no error.
     */
    private String debug(LocalePreference localePreference, String traceLog, ServletResponseException error) throws IOException {
      if (TracingStatus.ENABLED == tracing) {
        Template debugTemplate = debugTemplate(localePreference);
        String stackTrace = error == null ? "" : escapeHtml(error.getDebugStackTrace());
        String html = debugTemplate.encode(LOG, escapeHtml(traceLog), STACK_TRACE, stackTrace);
        return html;
      }
      return "";
    }

    /**
     * The locale preference is accepted, but the same bundled template is returned for every
     * locale.
     */
    private Template debugTemplate(LocalePreference localePreference) throws IOException {
      return template("debug.html");
    }

    /**
     * An external page wins; the bundled error.html is the fallback when no external page exists
     * for this status and locale.
     */
    private Template errorTemplate(int status, LocalePreference localePreference) throws IOException {
      Template template = externalErrorPages.template(status, localePreference);
      if (template == null) {
        template = template("error.html");
      }
      return template;
    }

    private String escapeHtml(String text) {
      return Text.escapeHtml(text);
    }

    /**
     * Header values cannot contain line breaks, so each CRLF and each lone LF becomes one space;
     * for example, "a\r\nb\nc" becomes "a b c".
     */
    private String normalizeNewlines(String value) {
      String normalized = value.replace("\r\n", " ").replace('\n', ' ');
      return normalized;
    }

    /**
     * Concatenates one filled reason template per reason, escaping both target and message. An
     * empty iterable gives an empty string, which leaves the reasons placeholder blank.
     */
    private String reasons(LocalePreference localePreference, Iterable<? extends Reason> errorReasons) throws IOException {
      Template reasonTemplate = reasonTemplate(localePreference);
      StringBuilder reasonsText = new StringBuilder();
      for (Reason errorReason : errorReasons) {
        reasonsText.append(reasonTemplate.encode("target", escapeHtml(errorReason.target()),
                                                   "reason", escapeHtml(reasonMessage(errorReason, localePreference)))); 
      }
      String reasonsHtml = reasonsText.toString(); 
      return reasonsHtml;
    }

    private Template reasonTemplate(LocalePreference localePreference) throws IOException {
      return template("reason.html");
    }

    private static final String DEBUG = "debug";
    private static final String LOG = "log";
    private static final String PRODUCT_ERROR_CODE = "productErrorCode";
    private static final String REASONS = "reasons";
    private static final String REQUEST_ID = "requestId";
    private static final String STACK_TRACE = "stackTrace";
    private static final String STATUS_CODE = "statusCode";
    private static final String STATUS_MESSAGE = "statusMessage";
    private static final String TIME_STAMP = "timeStamp";
    private static final String UNAUTHORIZED = "unauthorized";

    private static final String ERROR_REASON_HEADER = "X-Error-Message";
    
    /**
     * Adds one header listing every reason that has a non-empty target, each as an error parameter
     * plus an extended error_description parameter, joined by comma and space. Reasons without a
     * target are skipped, the description is omitted when empty, and the header is added only when
     * the error has at least one reason.
     */
    private void renderErrorReason(LocalePreference localePreference, HttpServletResponse response) {
      Iterator<Reason> reasons = error == null ? Iterators.<Reason>empty() : error.reasons().iterator();

      if (reasons.hasNext()) {
        List<HttpHeaderValue> allErrors = new ArrayList<HttpHeaderValue>();
        while (reasons.hasNext()) {
          HttpHeaderValue.Builder errors = HttpHeaderValue.builder();
          Reason reason = reasons.next();
          String error = reason.target();
          if (!NullOrEmpty.nullOrEmpty(error)) {
            errors.parameter("error", error);
            String description = normalizeNewlines(reason.sanitizedMessage(localePreference));
            if (!NullOrEmpty.nullOrEmpty(description)) {
              errors.extendedParameter("error_description", description);
            }
            allErrors.add(errors.build());
          }
        }

        response.addHeader(CustomHttpHeader.ERROR_REASON.text(), Iterables.join(allErrors, ", "));
      }
    }

    /**
     * True when any reason's full text differs from its sanitized form, meaning sanitization
     * actually changed something.
     */
    private boolean hasSanitizedReasons(ServletResponseException error) {
      if (error == null) {
        return false;
      }
      for (Reason reason : error.reasons()) {
        if (!Objects.equals(reason.reason(), reason.sanitizedReason())) {
          return true;
        }
      }
      return false;
    }

    /**
     * Only the two resource generator identifiers qualify, and only when sanitization changed at
     * least one reason.
     */
    private boolean isSanitizedResourceGeneratorError(ServletResponseException error) {
      if (error == null || !hasSanitizedReasons(error)) {
        return false;
      }
      Identifier id = error.problem().id();
      return RESOURCE_GENERATOR_EVALUATION.equals(id) || RESOURCE_GENERATOR_EXCEPTION.equals(id);
    }

    /**
     * With tracing ENABLED, a sanitized resource generator error shows each reason's full text;
     * every other combination shows only the sanitized message.
     */
    private String reasonMessage(Reason reason, LocalePreference localePreference) {
      return TracingStatus.ENABLED == tracing ?
          isSanitizedResourceGeneratorError(error) ? reason.toString(localePreference) : reason.sanitizedMessage(localePreference)
              : reason.sanitizedMessage(localePreference);
    }

    /**
     * Every mapped error except PlainUnauthorizedException may offer sign-in; with no error, the
     * sign-in section is never shown.
     */
    private boolean supportsSignIn(ServletResponseException error) {
      return error != null && !(error instanceof PlainUnauthorizedException);
    }

    /**
     * Loads a bundled template by a name relative to this class's package, reading it fresh on
     * each call; try-with-resources closes the stream after reading.
     */
    private Template template(String path) throws IOException {
      try (InputStream in = getClass().getResourceAsStream(path)) {
        String text = IOStreamsProvider.getInstance().asString(in);
        Template template = new Template(text);
        return template;
      }
    }

    /**
     * Only a 401 response with sign-in support gets the sign-in section; every other case yields
     * an empty string.
     */
    private String unauthorized(LocalePreference localePreference, UriRequest uri, int status,
                                boolean supportsSignIn) throws IOException {
      return 401 == status && supportsSignIn ?
              unauthorized(localePreference, uri) : "";
    }

    /**
     * Builds the sign-in link carrying the original target in r. For example, path info /orders/1
     * with query x=1 gives the resolved sign-in location, then ?r=, then encoded orders/1, an
     * encoded ?, and encoded x=1.
     */
    private String unauthorized(LocalePreference localePreference, UriRequest uri) throws IOException {
      Template unauthorized = template("unauthorized.html");
      StringBuilder redirect = new StringBuilder();
      redirect.append(uri.resolveLocation("^/sign-in/"));
      redirect.append("?r=");
      String path = uri.getPathInfo();
      if (path.startsWith("/")) {
        //avoid re-encoding the / in the redirect and making the URL incorrect
        path = path.substring(1);
      }
      redirect.append(URLEncoding.encode(path));
      String query = uri.getQueryString();
      // A null query adds nothing, so the redirect then carries the path alone.
      if (query != null) {
        redirect.append(URLEncoding.encode("?"));
        redirect.append(URLEncoding.encode(query));
      }
      return unauthorized.encode(REDIRECT, redirect.toString());
    }

    private static final String REDIRECT = "redirect";

    /**
     * Content length is taken from the encoded byte array rather than the string length, so
     * multi-byte characters are counted correctly.
     */
    private void writeHtml(String html, HttpServletResponse response, Problem.Instance error) throws IOException {
      byte[] bytes = Text.getBytes(html);
      response.setContentType(ContentTypes.HTML.mediaType());
      response.setContentLength(bytes.length);
      try {
        response.getOutputStream().write(bytes);
      } catch (IllegalStateException ex) {
        logIllegalStateException(ex, error != null ? error.toString() : "");
      }
    }
  }
  
  /**
   * Writes a problem JSON body from the problem derived from the error or the status. It is also
   * the base of GraphQLRenderer, which changes only the content type.
   */
  private class JSONRenderer {
    
    void render(HttpServletRequest request, HttpServletResponse response) throws IOException {
      int status = status(response);
      LocalePreference localePreference = LocalePreferences.INSTANCE.preference(request);
      Problem.Instance problem;
      if (error == null) {
        problem = HttpErrorCodes.of(status).asProblem(ResponseRenderer.this.requestId);
      } else {
        problem = error.problem().with(ResponseRenderer.this.requestId);
      }
      Translatable message;
      // Check if a specific error message has been set.
      if (response.containsHeader(ERROR_REASON_HEADER)) {
        message = new TranslatableMessage(response.getHeader(ERROR_REASON_HEADER));
      } else if (isSanitizedResourceGeneratorError(error)) {
        message = TracingStatus.ENABLED == tracing ? detailedMessage(error) : sanitizedMessage(error);
      } else {
        message = problem.message(true);
      }
      Translatable title = problem.title();
      // The cause is withheld in the same case where the message is sanitized, that is, tracing
      // DISABLED together with a sanitized resource generator error.
      Translatable cause = TracingStatus.DISABLED == tracing && isSanitizedResourceGeneratorError(error) ? null : problem.cause();
      Translatable action = problem.action();
      Identifier id = problem.id();
      // The code is always the first key; title, id, cause and action are each added only when
      // present.
      JsonObjectBuilder json = JSON_BUILDER.createObjectBuilder()
              .add(CODE, problem.code());
      // The title is skipped when it is null or equal to the message, so identical text is not
      // written twice.
      if (!Objects.equals(message, title) && title != null) {
        //don't write the title if the message duplicates its content
        json.add(TITLE, title.toString(localePreference));
      }
      json.add(MESSAGE, message.toString(localePreference));
      if (id != null) {
        json.add(ID, id.toString());
      }
      if (cause != null) {
        json.add(CAUSE, cause.toString(localePreference));
      }
      if (action != null) {
        json.add(ACTION, action.toString(localePreference));
      }
      // Type and instance are always written, after the optional fields.
      json.add(TYPE, problem.problem().type().toASCIIString())
              .add(INSTANCE, problem.uri().toASCIIString());
      // Both debug fields need tracing ENABLED and a non-null trace, and the stack trace also
      // needs an error. Without a trace, no stack trace is sent even when tracing is on.
      if (TracingStatus.ENABLED == tracing && ResponseRenderer.this.trace != null) {
        String diagnosticTrace = ResponseRenderer.this.trace.toString();
        json.add(DIAGNOSTIC_TRACE, diagnosticTrace);
        if (error != null) {
          String stackTrace = error.getDebugStackTrace();
          json.add(STACK_TRACE, stackTrace);
        }
      }
      // The object is serialized into memory first, so the exact byte length is known before the
      // content type and length are set.
      try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          JsonWriter jsonWriter = JSON.createWriter(bytes, Text.defaultCharset())) {
        JsonObject jsonObject = json.build();

        jsonWriter.write(jsonObject);
        byte[] payload = bytes.toByteArray();
        setContentType(response);
        response.setContentLength(payload.length);
        try {
          response.getOutputStream().write(payload);
        } catch (IllegalStateException ex) {
          logIllegalStateException(ex, problem != null ? problem.toString() : "");
        }
      }
    }

    /**
     * Hook called by render; the base renderer uses the problem JSON media type.
     */
    protected void setContentType(HttpServletResponse response) {
      response.setContentType(ContentTypes.PROBLEM_JSON.mediaType());
    }
    
    /**
     * Same test as in HTMLRenderer: true when some reason differs from its sanitized form.
     */
    private boolean hasSanitizedReasons(ServletResponseException error) {
      if (error == null) {
        return false;
      }
      for (Reason reason : error.reasons()) {
        if (!Objects.equals(reason.reason(), reason.sanitizedReason())) {
          return true;
        }
      }
      return false;
    }
    
    /**
     * Called only after isSanitizedResourceGeneratorError, which needs at least one reason, so on
     * that path the loop returns on its first pass.
     */
    private Translatable sanitizedMessage(ServletResponseException error) {
      // sanitized reason of the first reason, if any
      for (oracle.dbtools.common.errors.Reason reason : error.reasons()) {
        return reason.sanitizedReason();
      }
      return null;
    }
    
    /**
     * Same first-reason pattern as sanitizedMessage, returning the unsanitized reason instead.
     */
    private Translatable detailedMessage(ServletResponseException error) {
      // detailed reason of the first reason, if any
      for (oracle.dbtools.common.errors.Reason reason : error.reasons()) {
        return reason.reason();
      }
      return null;
    }

    private boolean isSanitizedResourceGeneratorError(ServletResponseException error) {
      if (error == null || !hasSanitizedReasons(error)) {
        return false;
      }
      Identifier id = error.problem().id();
      return RESOURCE_GENERATOR_EVALUATION.equals(id) || RESOURCE_GENERATOR_EXCEPTION.equals(id);
    }
    
    /**
     * Full text only with tracing ENABLED on a sanitized resource generator error; sanitized text
     * otherwise.
     */
    private String reasonMessage(oracle.dbtools.common.errors.Reason reason, LocalePreference localePreference) {
      return TracingStatus.ENABLED == tracing && isSanitizedResourceGeneratorError(error) ? 
          reason.toString(localePreference) : reason.sanitizedMessage(localePreference);
    }
    
    private static final String ACTION = "action";
    private static final String CAUSE = "cause";
    private static final String CODE = "code";
    private static final String DIAGNOSTIC_TRACE = "diagnosticTrace";
    /**
     * The key that carries the problem's product error identifier.
     */
    private static final String ID = "o:errorCode";
    private static final String INSTANCE = "instance";
    private static final String MESSAGE = "message";
    private static final String STACK_TRACE = "stackTrace";
    private static final String TITLE = "title";
    private static final String TYPE = "type";
    private static final String ERROR_REASON_HEADER = "X-Error-Message";
  }
  
  /**
   * Produces the same body as JSONRenderer; only the content type differs, through the overridden
   * hook that render calls.
   */
  private class GraphQLRenderer extends JSONRenderer {
    
    @Override
    void render(HttpServletRequest request, HttpServletResponse response) throws IOException {
        super.render(request, response);
    }
    
    @Override
    protected void setContentType(HttpServletResponse response) {
        response.setContentType(ContentTypes.GRAPHQL.mediaType());
    }
  }

  /**
   * log, timestamp and requestId are mandatory; every other setting has a default or may stay
   * null.
   */
  public static Builder builder(Log log, Instant timestamp, RequestIdentifier requestId) {
    return new Builder(log, timestamp, requestId);
  }

  public static class Builder {
    boolean isPlsqlGatewayCall;
    boolean isGraphQLResponse;

    private Throwable error;

    private Path externalErrorsFolder;

    private ErrorResponseFormat format;

    private final Log log;

    private final RequestIdentifier requestId;

    private final Instant timestamp;
    
    private CharSequence trace;

    private TracingStatus tracing;

    /**
     * A null log, timestamp or request id fails here with NullPointerException, before anything is
     * built. Format defaults to AUTO and tracing to DISABLED.
     */
    private Builder(Log log, Instant timestamp, RequestIdentifier requestId) {
      Objects.requireNonNull(log);
      Objects.requireNonNull(timestamp);
      Objects.requireNonNull(requestId);
      this.log = log;
      this.timestamp = timestamp;
      this.requestId = requestId;
      this.format = ErrorResponseFormat.AUTO;
      this.tracing = TracingStatus.DISABLED;
    }

    /**
     * The throwable is mapped only now, in the constructor; each call builds a new renderer from
     * the builder's current state.
     */
    public ResponseRenderer build() {
      return new ResponseRenderer(log, format, isPlsqlGatewayCall, tracing, externalErrorsFolder,
              timestamp, requestId, trace, error, isGraphQLResponse);
    }

    /**
     * Null means no error, and the body is then derived from the response status alone.
     */
    public Builder error(Throwable error) {
      this.error = error;
      return this;
    }

    /**
     * Folder searched for per-status HTML pages before the bundled error.html is used.
     */
    public Builder externalErrorsFolder(Path externalErrorsFolder) {
      this.externalErrorsFolder = externalErrorsFolder;
      return this;
    }

    public Builder format(ErrorResponseFormat format) {
      this.format = format;
      return this;
    }

    public Builder isPlsqlGatewayCall(boolean isPlsqlGatewayCall) {
      this.isPlsqlGatewayCall = isPlsqlGatewayCall;
      return this;
    }

    public Builder isGraphQLResponse(boolean isGraphQLResponse) {
        this.isGraphQLResponse = isGraphQLResponse;
        return this;
    }

    public Builder trace(CharSequence trace) {
      this.trace = trace;
      return this;
    }

    public Builder tracing(TracingStatus tracing) {
      this.tracing = tracing;
      return this;
    }
  }

  /**
   * Shared by all instances; converts any throwable given to the builder into a
   * ServletResponseException.
   */
  private static final ServletResponseExceptionMapper ERROR_MAPPER = new ServletResponseExceptionMapper();

  /**
   * Problems with either of these identifiers get the sanitized-reason handling in both renderers.
   */
  private static final Identifier RESOURCE_GENERATOR_EVALUATION = Identifier.of("ORDS", 25001);

  private static final Identifier RESOURCE_GENERATOR_EXCEPTION = Identifier.of("ORDS", 25002);

  /**
   * Pretty-printing writer factory shared by every JSON and GraphQL response.
   */
  private static final JsonWriterFactory JSON = Json.createWriterFactory(
                                                  Immutables.maps()
                                                    .builder()
                                                    .add(JsonGenerator.PRETTY_PRINTING, true)
                                                    .build());

  /**
   * Empty configuration, so the object builders use the library defaults.
   */
  private static final JsonBuilderFactory JSON_BUILDER = Json.createBuilderFactory(Collections.<String, Object>emptyMap());

}
