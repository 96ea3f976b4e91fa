package oracle.ml;

/**
 * Counts the requests of the whole listener in the current one second window.
 */
public class RateMonitor {

    private long windowStart = 0L;
    private long count = 0L;

    /**
     * Records one request and returns the number of requests made so far in this second.
     */
    public synchronized long request() {
        long now = System.currentTimeMillis();
        // The window restarts at the first request 1000 ms or more after the last restart, not on
        // clock second boundaries.
        if (now - windowStart >= 1000L) {
            windowStart = now;
            count = 0L;
        }
        return ++count;
    }
}
