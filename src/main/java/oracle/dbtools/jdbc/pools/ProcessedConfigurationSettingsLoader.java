/*
 * Callable that asks a settings provider for the processed-settings snapshot of one configuration.
 * A null provider and a null snapshot both produce ProcessedConfigurationSettingsSnapshot.empty(),
 * so call() itself never returns null. Exceptions thrown by the provider's snapshot call are not
 * caught and propagate out of call().
 */
package oracle.dbtools.jdbc.pools;

import java.util.concurrent.Callable;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.conf.ProcessedConfigurationSettingsProvider;
import oracle.dbtools.conf.ProcessedConfigurationSettingsSnapshot;

/**
 * Loads a snapshot of the processed configuration settings, empty when no provider or snapshot is available
 */
public class ProcessedConfigurationSettingsLoader implements Callable<ProcessedConfigurationSettingsSnapshot> {

    private final SecureConfiguration conf;
    private final ProcessedConfigurationSettingsProvider processedConfigurationSettingsProvider;

    public ProcessedConfigurationSettingsLoader(final SecureConfiguration conf,
    		final ProcessedConfigurationSettingsProvider processedConfigurationSettingsProvider) {
        this.conf = conf;
        this.processedConfigurationSettingsProvider = processedConfigurationSettingsProvider;
    }

    @Override
	public ProcessedConfigurationSettingsSnapshot call() throws Exception {
    	
    	if(processedConfigurationSettingsProvider == null) {
            return ProcessedConfigurationSettingsSnapshot.empty();
    	}

        // The configuration passed to the constructor is handed to the provider as is, and the
        // snapshot is fetched again on every call().
        final ProcessedConfigurationSettingsSnapshot processedConfigurationSettings = processedConfigurationSettingsProvider.snapshot(conf);

        if(processedConfigurationSettings == null) {
            return ProcessedConfigurationSettingsSnapshot.empty();
        }
        
        return processedConfigurationSettings;
    }
}
