package oracle.dbtools.common.timing;

/**
 * One measurement of a step, started by {@link ExecutionTimer#start()}.
 */
public interface ExecutionTiming {

    /**
     * End the measurement and log its duration; later calls do nothing.
     *
     * @return the duration in nanoseconds
     */
    long stop();
}
