package oracle.dbtools.http.entrypoint;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.logging.LogSink;

/**
 * What the log of one request is made of: its ECID, the level it logs at and the server's log
 * sink.
 */
public final class RequestLogSink {
    /**
     * The request is kept only for toString, which reads its method and URI each time it is
     * called.
     */
    private final HttpServletRequest request;
    private final ECID ecid;
    private final Level level;
    private final LogSink sink;

    public RequestLogSink(final HttpServletRequest request, final ECID ecid, final Level level, final LogSink sink) {
        this.request = request;
        this.ecid = ecid;
        this.level = level;
        this.sink = sink;
    }

    public ECID ecid() {
        return ecid;
    }

    public Level level() {
        return level;
    }

    public LogSink sink() {
        return sink;
    }

    @Override
    public String toString() {
        // e.g. "RequestLogSink [GET /ords/x, ecid=..., level=FINE]"
        return "RequestLogSink [" + request.getMethod() + " " + request.getRequestURI() + ", ecid=" + ecid + ", level=" + level + "]";
    }
}
