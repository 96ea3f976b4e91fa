package oracle.dbtools.common.tracing;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;

/**
 * The OpenTelemetry tracer of the server. Spans go to the OpenTelemetry set up for the process;
 * with none, they are not recorded.
 */
public final class OrdsTracer {

    /** The name under which the server's spans are recorded */
    private static final String INSTRUMENTATION_NAME = "oracle.dbtools";

    private OrdsTracer() {
    }

    /**
     * @return the tracer
     */
    public static Tracer tracer() {
        // Every span of the server is recorded under this one instrumentation name.
        return GlobalOpenTelemetry.getTracer(INSTRUMENTATION_NAME);
    }

    /**
     * Mark a span as failed, recording the error.
     *
     * @param span  the span
     * @param error the error
     */
    public static void recordSpanError(final Span span, final Throwable error) {
        // The exception is recorded as an event on the span before its status is set.
        span.recordException(error);
        // String.valueOf turns a null message into the text "null" instead of passing null.
        span.setStatus(StatusCode.ERROR, String.valueOf(error.getMessage()));
    }
}
