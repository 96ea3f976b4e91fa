package oracle.dbtools.common.timing;

import javax.servlet.http.HttpServletRequest;

/**
 * The {@link TimingPoint}s of the request path.
 */
public final class TimingPoints {

    /** Mapping a request to its database target */
    public static final TimingPoint URL_MAPPING = new TimingPoint(TimingPoint.FINE_TIMING, "URL Mapping");

    private TimingPoints() {
    }

    /**
     * @param request a request
     * @return the timing point of serving the whole request, named by its method and URI
     */
    public static TimingPoint request(final HttpServletRequest request) {
        // getRequestURI leaves out the query string, so a name looks like "GET /api/items".
        return new TimingPoint(TimingPoint.COARSE_TIMING, request.getMethod() + " " + request.getRequestURI());
    }
}
