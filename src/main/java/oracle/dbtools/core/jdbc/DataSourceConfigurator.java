package oracle.dbtools.core.jdbc;

import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Something that adds its settings, such as a wallet, to the data source of a pool.
 */
public interface DataSourceConfigurator {
    /**
     * Add this configurator's settings to a data source builder
     * @param <T> the type of data source
     * @param builder the builder
     * @return the builder
     * @throws SQLException if the settings cannot be applied
     */
    <T extends DataSource> DataSourceBuilder<T> configure(DataSourceBuilder<T> builder) throws SQLException;
}
