package oracle.dbtools.common.jdbc.batch;

import static oracle.dbtools.plugin.api.conf.ConfigurationSetting.setting;

import jakarta.inject.Named;

import oracle.dbtools.common.config.db.DatabaseConstants;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Declares the settings of batch loading.
 */
@Provides
public abstract class BatchLoadSettings {
    /**
     * Not instantiated; the class only holds the declaration of the setting below.
     */
    private BatchLoadSettings() {
    }

    /**
     * The number of rows a batch load may reject before it stops; unset means no limit
     */
    @Named(DatabaseConstants.DB_BATCH_LOAD_ERRORS_MAX)
    private static final ConfigurationSetting _ERRORS_MAX = setting().type(Integer.class).build();
}
