package oracle.ml;

/**
 * Timing of the request a client connection is running.
 */
public class MongoStats {

    private volatile long execStartTime = 0L;

    /**
     * Marks the start of a request; the start time is in milliseconds since the epoch.
     */
    public void startRequest() {
        execStartTime = System.currentTimeMillis();
    }

    /**
     * Resets the start time to 0, which is what getExecStartTime reports while no request is
     * running.
     */
    public void stopRequest() {
        execStartTime = 0L;
    }

    public long getExecStartTime() {
        return execStartTime;
    }
}
