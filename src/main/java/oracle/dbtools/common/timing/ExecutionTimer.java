package oracle.dbtools.common.timing;

/**
 * Measures the durations of one step.
 */
public interface ExecutionTimer {

    /**
     * @return a measurement of the step, started now
     */
    ExecutionTiming start();
}
