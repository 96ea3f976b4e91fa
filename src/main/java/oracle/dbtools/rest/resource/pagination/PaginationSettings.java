package oracle.dbtools.rest.resource.pagination;

import jakarta.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The settings of the pagination of resources.
 */
@Provides
public abstract class PaginationSettings {
    /**
     * The most items a page may hold, whatever the resource or the request asks for; without it
     * {@code jdbc.maxRows} applies, else 10000 (read by PaginationProvider).
     */
    @Named("misc.pagination.maxRows")
    private static final ConfigurationSetting _MAX_ROWS = ConfigurationSetting.setting().
        global(true).
        type(Long.class).
        build();
}
