package oracle.dbtools.common.timing;

import java.util.concurrent.TimeUnit;

import jakarta.inject.Inject;

import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes {@link ExecutionTimer}s, which log each measured duration at the level of their
 * {@link TimingPoint}.
 */
@Provides
@ApplicationScoped
public class ExecutionTimers {

    private final LogPipe log;

    @Inject
    public ExecutionTimers(final LogPipe log) {
        this.log = log;
    }

    /**
     * @param point the step to measure
     * @return a timer of the step
     */
    public ExecutionTimer timer(final TimingPoint point) {
        return () -> {
            // Taken when start() is called, not when the timer is made, so one timer can measure
            // many runs.
            final long started = System.nanoTime();
            return new ExecutionTiming() {
                // -1 marks a measurement that has not stopped; only the first stop() sets and logs
                // the duration.
                private long duration = -1;

                @Override
                public synchronized long stop() {
                    if (duration < 0) {
                        duration = System.nanoTime() - started;
                        // Checked first, so the message is built only when it will be logged.
                        if (log.isLoggable(point.level())) {
                            log.log(point.level(), point.name() + " took "
                                    + TimeUnit.NANOSECONDS.toMillis(duration) + " ms", null);
                        }
                    }
                    return duration;
                }
            };
        };
    }
}
