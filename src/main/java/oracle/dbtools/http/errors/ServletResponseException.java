package oracle.dbtools.http.errors;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.errors.Problem;
import oracle.dbtools.common.http.HttpErrorCodes;
import oracle.dbtools.http.servlet.HasServletResponse;

/**
 * An error that becomes an HTTP response with a given status. {@link #service} sets the status
 * (and whatever headers a subclass adds); the body is rendered by {@link ResponseRenderer}, unless
 * a subclass writes its own and returns true.
 */
public class ServletResponseException extends RuntimeException implements HasReasons, HasServletResponse {
    private static final long serialVersionUID = 4447591338925346325L;

    /**
     * What kind of outcome the status reports
     */
    public enum Kind {
        /** The client sent a request that cannot be served (4xx) */
        USER_ERROR,
        /** The server failed (5xx) */
        SERVER_ERROR,
        /** The client is sent elsewhere (3xx) */
        REDIRECT
    }

    public static final Kind USER_ERROR = Kind.USER_ERROR;
    public static final Kind SERVER_ERROR = Kind.SERVER_ERROR;
    public static final Kind REDIRECT = Kind.REDIRECT;

    private final int statusCode;
    private final Kind kind;
    private final List<oracle.dbtools.common.errors.Reason> reasons;
    /**
     * Transient, so it is null after deserialization. problem() then builds an instance from the
     * status, cause and reasons.
     */
    private final transient Problem.Instance problem;

    public ServletResponseException(final int statusCode, final Kind kind) {
        this(statusCode, kind, (Throwable) null);
    }

    public ServletResponseException(final int statusCode, final Kind kind, final Throwable cause) {
        this(statusCode, kind, cause, Collections.<Reason>emptyList());
    }

    public ServletResponseException(final int statusCode, final Kind kind, final Reason... reasons) {
        this(statusCode, kind, null, reasons);
    }

    public ServletResponseException(final int statusCode, final Kind kind, final Throwable cause, final Reason... reasons) {
        // An explicit null array becomes no reasons instead of failing in Arrays.asList.
        this(statusCode, kind, cause, reasons == null ? Collections.<Reason>emptyList() : java.util.Arrays.asList(reasons));
    }

    public ServletResponseException(final int statusCode, final Kind kind, final Throwable cause, final Iterable<Reason> reasons) {
        // The message is built before the fields are set, since super must come first. For
        // example, 503 with one reason targeting "database" gives "503, database: " followed by
        // the reason text.
        super(message(statusCode, reasons), cause);
        this.statusCode = statusCode;
        this.kind = kind;
        // The reasons are copied, so later changes to the caller's iterable do not show here.
        this.reasons = new ArrayList<>();
        if (reasons != null) {
            for (Reason reason : reasons) {
                this.reasons.add(reason);
            }
        }
        this.problem = null;
    }

    /**
     * An error described by a problem instance, which gives the status, reasons and cause.
     * @param problem the problem
     */
    public ServletResponseException(final Problem.Instance problem) {
        super(problem.toString(), problem.exception());
        this.problem = problem;
        this.statusCode = problem.problem().status();
        // 503 gives SERVER_ERROR and 404 gives USER_ERROR. Any status below 400, 2xx included, is
        // classed as REDIRECT.
        this.kind = statusCode >= 500 ? Kind.SERVER_ERROR : statusCode >= 400 ? Kind.USER_ERROR : Kind.REDIRECT;
        this.reasons = new ArrayList<>();
        for (oracle.dbtools.common.errors.Reason reason : problem.reasons()) {
            this.reasons.add(reason);
        }
    }

    /**
     * The HTTP status of the response
     * @return the status
     */
    public int statusCode() {
        return statusCode;
    }

    /**
     * What kind of outcome the status reports
     * @return the kind
     */
    public Kind kind() {
        return kind;
    }

    @Override
    public Iterable<oracle.dbtools.common.errors.Reason> reasons() {
        return reasons;
    }

    /**
     * The problem this error reports, not yet tied to a request
     * @return the problem
     */
    public Problem.Instance problem() {
        if (problem != null) {
            return problem;
        }
        // A new instance is built on every call when this error was not made from a problem
        // instance.
        Problem.Instance.Builder instance = Problem.builder(HttpErrorCodes.of(statusCode)).build().instance()
                .exception(getCause());
        for (oracle.dbtools.common.errors.Reason reason : reasons) {
            instance.reason(reason);
        }
        return instance.build();
    }

    /**
     * The stack trace of this error and its causes, as text
     * @return the stack trace
     */
    public String getDebugStackTrace() {
        StringWriter text = new StringWriter();
        try (PrintWriter writer = new PrintWriter(text)) {
            printStackTrace(writer);
        }
        return text.toString();
    }

    /**
     * Sets the status on the response; the body is left to the renderer.
     */
    @Override
    public boolean service(final ServletRequest request, final ServletResponse response) throws ServletException, IOException {
        ((HttpServletResponse) response).setStatus(statusCode);
        // False means no body was written here, so the renderer writes it. A subclass that writes
        // its own body returns true.
        return false;
    }

    private static String message(final int statusCode, final Iterable<Reason> reasons) {
        StringBuilder message = new StringBuilder();
        message.append(statusCode);
        if (reasons != null) {
            for (Reason reason : reasons) {
                message.append(", ").append(reason.target()).append(": ").append(reason.reason());
            }
        }
        return message.toString();
    }
}
