/*
 * Carries what is known of a request before it is handled. EntryPoint binds it, with its tracing
 * context and timers, into the request scope it opens, and ErrorPageFilter acquires it from that
 * scope to log and render errors. Every field is final and set once by the constructor, so one
 * instance can be shared by all the code that serves the request.
 */
package oracle.dbtools.http.entrypoint;

import java.time.Clock;

import javax.servlet.ServletConfig;

import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.http.errors.RequestTracingContext;
import oracle.dbtools.plugin.api.i18n.LocalePreference;

/**
 * What the entry point knows about a request before it is handled: when and through which servlet
 * it arrived, the client's locales, its timers, tracing context and log.
 */
public final class EntryPointContext {
    private final Clock clock;
    private final ServletConfig servletConfig;
    private final LocalePreference localePreference;
    private final ExecutionTimers timers;
    /**
     * EntryPoint names the request scope after this context's ECID, and ErrorPageFilter reads the
     * ECID too. A null tracing context therefore fails with a NullPointerException as soon as the
     * request is served.
     */
    private final RequestTracingContext tracingContext;
    private final RequestLogSink logSink;

    public EntryPointContext(final Clock clock, final ServletConfig servletConfig, final LocalePreference localePreference,
            final ExecutionTimers timers, final RequestTracingContext tracingContext, final RequestLogSink logSink) {
        this.clock = clock;
        this.servletConfig = servletConfig;
        this.localePreference = localePreference;
        this.timers = timers;
        this.tracingContext = tracingContext;
        this.logSink = logSink;
    }

    public Clock clock() {
        return clock;
    }

    public ServletConfig servletConfig() {
        return servletConfig;
    }

    public LocalePreference localePreference() {
        return localePreference;
    }

    public ExecutionTimers timers() {
        return timers;
    }

    public RequestTracingContext tracingContext() {
        return tracingContext;
    }

    public RequestLogSink logSink() {
        return logSink;
    }
}
