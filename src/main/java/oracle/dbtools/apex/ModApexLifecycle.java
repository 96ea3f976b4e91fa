package oracle.dbtools.apex;

import jakarta.inject.Inject;

import oracle.dbtools.apex.security.ValidatedProceduresCache;
import oracle.dbtools.apex.statistics.Statistics;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Starts the PL/SQL gateway's statistics with the application, reporting the procedure validation
 * cache, and empties that cache when the application stops.
 */
@Provides(Lifecycle.class)
public class ModApexLifecycle implements Lifecycle {
  private final ValidatedProceduresCache validatedProcedures;

  /**
   * @param validatedProcedures the procedure validation cache
   */
  @Inject
  public ModApexLifecycle(final ValidatedProceduresCache validatedProcedures) {
    this.validatedProcedures = validatedProcedures;
  }

  @Override
  public void startup() {
    // Statistics is one shared instance. It is given the validation cache so that it can report on
    // it.
    Statistics.getInstance().start(validatedProcedures);
  }

  @Override
  public void shutdown() {
    // Only the cache is emptied here; the statistics started in startup are not stopped.
    validatedProcedures.resetCache();
  }
}
