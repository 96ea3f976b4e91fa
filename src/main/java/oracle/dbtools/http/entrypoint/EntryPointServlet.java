/*
 * Acts as the outermost request handler. For each request it sets up tracing (an ECID, an
 * OpenTelemetry span, the request log context and a timer), validates the URI, wraps the request
 * and response in normalized forms bound to the application services, and passes them to the
 * EntryPoint service. A failure in that step is turned into a bad request when it is a known kind
 * (illegal URI, illegal content type, body ended early), then logged and rendered as an error
 * response in the configured format. The span and timer are closed in a finally block.
 */
package oracle.dbtools.http.entrypoint;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.context.Scope;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.identifiers.TenantIdentifier;
import oracle.dbtools.common.locale.LocalePreferences;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.logging.RequestLogContext;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.timing.TimingPoints;
import oracle.dbtools.common.tracing.OrdsTracer;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.entrypoint.WebApplicationRequestDispatcher;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.ecid.ECIDs;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.ErrorLogger;
import oracle.dbtools.http.errors.ErrorResponseFormat;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.RequestTracingContext;
import oracle.dbtools.http.errors.ResponseRenderer;
import oracle.dbtools.http.errors.TracingStatus;
import oracle.dbtools.http.servlet.HasServletResponse;
import oracle.dbtools.http.servlet.HttpResponses;
import oracle.dbtools.http.servlet.NormalizedHttpServletRequest;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.http.settings.HttpSettings;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.LocalePreference;

/**
 * The fields are fixed at construction and shared by every request this dispatcher serves.
 */
@Provides
public class EntryPointServlet implements
                WebApplicationRequestDispatcher {
    private final Clock clock;
    private final ECIDs ecids;
    private final ErrorResponseFormat errorResponseFormat;
    /**
     * Null unless both the configured error path and the SystemState were injected.
     */
    private final Path externalErrorPath;
    private final Level level;
    private final LocalePreferences localePreferences;
    private final LogPipe log;
    private final LogSink sink;
    private final ExecutionTimers timers;
    private final TracingStatus tracingStatus;
    private final RequestURIValidator uriValidator;

    @Inject
    EntryPointServlet(LogPipe log,
                  LogSink sink,
                  Level level,
                  Clock clock,
                  ExecutionTimers timers,
                  ECIDs ecids,
                  LocalePreferences localePreferences,
                  @Named("debug.printDebugToScreen") boolean printDebugToScreen,
                  @Named("error.responseFormat") ErrorResponseFormat errorResponseFormat,
                  @Named("error.externalPath") @Optional String externalErrorPath,
                  @Optional SystemState system) {
        this.log = log;
        this.sink = sink;
        this.level = level;
        this.clock = clock;
        this.timers = timers;
        this.ecids = ecids;
        this.localePreferences = localePreferences;
        // Derived once from the debug print setting and passed to every error renderer.
        this.tracingStatus = TracingStatus.of(printDebugToScreen);
        this.errorResponseFormat = errorResponseFormat;
        // The optional external error path is resolved against the system's file system; if either
        // injected value is missing, renderers receive null.
        this.externalErrorPath = externalErrorPath != null && system != null ?
                                         system.fileSystem().getPath(externalErrorPath) :
                                         null;
        
        // A single validator is created here and reused for all requests.
        this.uriValidator = new RequestURIValidator();
    }

    @Override
    public void service(ServletConfig servletConfig,
                        HttpServletRequest request,
                        final HttpServletResponse response) throws ServletException,
                                                            IOException {
        // Taken before any setup so the error renderer can measure from the very start of the
        // request.
        Instant requestStartTimestamp = clock.instant();

        // Creates the ECID and tracing context first, because the timer, span and log context all
        // depend on them.
        EntryPointContext context = entryPointContext(servletConfig, request);
        ExecutionTiming timer = context.timers().timer(TimingPoints.request(request)).start();
        // The span is started before the try-with-resources so the outer catch can record errors
        // on it and the finally block can end it.
        Span span = requestSpan(context, request);
        try (
            Scope scope = span.makeCurrent();
            RequestLogContext ctx = RequestLogContext.open();
        ) {
            // Tags log lines written during this request with the same ECID that the span carries.
            ctx.setECID(context.tracingContext().ecid().toString());
            if (request.getCharacterEncoding() == null) {
                // use the default encoding when none has been explicitly defined
                request.setCharacterEncoding(Text.defaultEncoding());
            }
            try {
                // validate the URI as early as possible before further parsing occurs
                UriRequest uri = UriRequest.uriRequest(request);
                // Set on the request before validation, so the attribute is present even when
                // validation then fails.
                request.setAttribute(UriRequest.URI_REQUEST_ATTRIBUTE, uri);
                
                uriValidator.validate(uri.uri());
                
                // Normalization runs only after the URI has passed validation.
                HttpServletRequest normalizedRequest = new NormalizedHttpServletRequest(request);
                
                // expose the application services on the request
                Services applicationScope = applicationScope(servletConfig);
                ServletRequests requests = ServletRequests.getInstance();
                // Services are attached to the normalized request first, because the response
                // normalization below looks up HttpResponses in the same scope and receives this
                // services-scoped request.
                HttpServletRequest withServicesScope = requests.services(normalizedRequest, applicationScope);
                HttpServletResponse normalizedResponse = normalize(applicationScope, withServicesScope, response);
                
                // EntryPoint is acquired from the application services for each request and given
                // the context built above.
                EntryPoint entryPoint = applicationScope.acquire(EntryPoint.class);
                entryPoint.service(context, withServicesScope, normalizedResponse);
            } catch (Throwable e) {
                // The checks run in order. An illegal URI becomes a 400 whose reason names "url",
                // and an illegal content type becomes one naming "Content-Type". Once the first
                // check has wrapped t, the second sees a BadRequestException and no longer
                // applies.
                Throwable t = e;
                if (t instanceof URIs.IllegalURIException) {
                    t = new BadRequestException(t, Reason.reason("url", new TranslatableMessage(HttpMessages.class, "IllegalCharacters", "")));
                }
                if (t instanceof ContentType.IllegalContentTypeException) {
                    t = new BadRequestException(t, Reason.reason("Content-Type", new TranslatableMessage(HttpMessages.class, "IllegalContentType", "")));
                }
                // a request body that ended early is reported as a bad request
                t = mapHttpEofToBadRequest(t);
                // The error is logged with the request's tracing context before the response is
                // rendered.
                ErrorLogger errors = new ErrorLogger(log);
                errors.log(context.tracingContext(), t);
                // The GraphQL flag is read from a header already set on the original response; a
                // missing header parses as false.
                HasServletResponse renderer =
                                ResponseRenderer.builder(log, requestStartTimestamp, context.tracingContext().ecid())
                                                .format(errorResponseFormat)
                                                .isGraphQLResponse(Boolean.parseBoolean(response.getHeader(HttpSettings.ORDS_GRAPHQL_HEADER_NAME)))
                                                .tracing(tracingStatus)
                                                .externalErrorsFolder(externalErrorPath)
                                                .error(t)
                                                .build();
                // Renders to the original request and response, not to the normalized wrappers.
                renderer.service(request, response);
            }
        } catch (Throwable t) {
            // Only throwables from outside the inner catch get here, for example from setting the
            // character encoding or from the renderer itself. They are recorded on the span and
            // rethrown unchanged.
            OrdsTracer.recordSpanError(span, t);
            throw t;
        } finally {
            // Runs on every exit from the try, so the span and timer are closed once per request.
            span.end();
            timer.stop();
        }
    }

    // Jetty's exception for a request body that ended early, looked up by class name in the cause chain.
    private static final String JETTY_HTTP_EOF_EXCEPTION = "org.eclipse.jetty.server.internal.HttpConnection$HttpEofException";

    /**
     * Returns t unchanged unless the Jetty early-end exception appears somewhere in its cause
     * chain. If it does, t is wrapped in a 400 whose reason carries that exception's message, and
     * the event is logged at info level.
     */
    private Throwable mapHttpEofToBadRequest(Throwable t) {
        String httpEofError = getCausedByClassNameMsgOrNull(t, JETTY_HTTP_EOF_EXCEPTION);
        if (httpEofError == null) {
            return t;
        }
        log.info("Request body ended early; returning HTTP 400: " + httpEofError);
        return new BadRequestException(t, Reason.reason("error", new TranslatableMessage(HttpMessages.class, "UnexpectedError", "", httpEofError)));
    }

    // Best-effort check of the cause chain to find a specific exception type by class name
    private static String getCausedByClassNameMsgOrNull(Throwable t, String className) {
        // The identity set stops the walk when a cause chain loops back on itself; for example, in
        // the chain A caused by B caused by A, A and B are each checked once.
        Set<Throwable> set = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        while (t != null && set.add(t)) {
            if (className.equals(t.getClass().getName())) {
                // Falls back to toString when the matching throwable has no message.
                return t.getMessage()==null?t.toString():t.getMessage();
            }
            t = t.getCause();
        }
        return null;
    }
    
    /**
     * Sets the span attributes for the request URI, the ECID and, when one is known, the tenant
     * id.
     */
    private Span requestSpan(EntryPointContext context, HttpServletRequest request) {
        RequestTracingContext tracingCtx = context.tracingContext();
        SpanBuilder spanBuilder = OrdsTracer.tracer().spanBuilder("request")
                    .setAttribute("ords.request-uri", request.getRequestURI())
                    .setAttribute("ords.ecid", tracingCtx.ecid().toString());
        if (tracingCtx.tenant().isPresent()) {
            spanBuilder.setAttribute("ords.tenantid", tracingCtx.tenant().get().toString());
        }
        return spanBuilder.startSpan();
    }

    /**
     * Reads the application context from a servlet-context attribute. A missing context or missing
     * services throws IllegalStateException, which the inner catch in service renders as an error
     * response.
     */
    private Services applicationScope(ServletConfig servletConfig) {
        ServletContext servletContext = servletConfig.getServletContext();
        ApplicationContext app = (ApplicationContext) servletContext.getAttribute(ApplicationContext.APPLICATION_CONTEXT);
        if (app == null) {
            throw new IllegalStateException();
        }
        Services applicationScope = app.services();
        if (applicationScope == null) {
            throw new IllegalStateException();
        }
        return applicationScope;
    }

    /**
     * Uses an ECID supplied with the request if there is one, otherwise a random one. Either way
     * it is stored as a request attribute before the tracing context is built from the request.
     */
    private EntryPointContext entryPointContext(ServletConfig servletConfig,
                                         HttpServletRequest request) {
        java.util.Optional<ECID> existingEcid = ecids.external(request);
        ECID ecid = existingEcid.isPresent() ? existingEcid.get() : ECID.random();
        request.setAttribute("oracle.dbtools.http.ecid", ecid);
        RequestTracingContext tracingContext = RequestTracingContext.from(request, ecid);
        // The log sink is bound to this request, its ECID and the configured level.
        RequestLogSink requestLogSink = new RequestLogSink(request, ecid, level, sink);
        LocalePreference localePreference = localePreferences.preference(request);
        EntryPointContext entryPointContext =
                        new EntryPointContext(clock, servletConfig, localePreference, timers, tracingContext, requestLogSink);
        return entryPointContext;
    }

    /**
     * Hands normalization to the HttpResponses service acquired from the application scope.
     */
    private HttpServletResponse normalize(Services applicationScope, HttpServletRequest request, HttpServletResponse response) {
        HttpResponses responses = applicationScope.acquire(HttpResponses.class);
        HttpServletResponse normalized = responses.normalize(request, response);
        return normalized;
    }
}
