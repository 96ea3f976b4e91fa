package oracle.dbtools.restsql;

import jakarta.inject.Named;

import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.rest.RESTfulServicesModule;
import oracle.dbtools.restsql.export.SQLExportServlet;

/**
 * Registers the REST enabled SQL service under NAME: running scripts at {@code /_/sql} and exporting
 * the rows of a query at {@code /_/sql/export}. The services the scripts run with
 * ({@code SQLDependencies}, pagination) come with the REST services module.
 */
@Provides
@Named(RESTEnabledSQLModule.NAME)
public class RESTEnabledSQLModule implements DependencyInjectionModule {

    /** The module name, the package name */
    public static final String NAME = "oracle.dbtools.restsql";

    /**
     * RESTfulServicesModule supplies the SQLDependencies and pagination that both servlets use, so
     * it must stay in this list.
     */
    @Override
    public ModuleDependencies dependencies() {
        return DependencyInjectionModule.requires(CommonModule.class, ConfModule.class, HttpModule.class,
                JDBCCommonModule.class, RESTfulServicesModule.class);
    }

    /**
     * The types this module contributes: the script servlet and the export servlet.
     */
    @Override
    public TypeReflections types() {
        return DependencyInjectionModule.types(SQLServlet.class, SQLExportServlet.class);
    }
}
