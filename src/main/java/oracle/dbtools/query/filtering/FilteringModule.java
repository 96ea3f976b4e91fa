package oracle.dbtools.query.filtering;

import jakarta.inject.Named;

import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * The module of the query filtering services (the filter clauses of REST queries). HttpModule and
 * RESTfulServicesModule require it; it registers the filtering types that are written.
 */
@Provides
@Named(FilteringModule.NAME)
public class FilteringModule implements DependencyInjectionModule {
    /** The module name, the package name */
    public static final String NAME = "oracle.dbtools.query.filtering";

    @Override
    public ModuleDependencies dependencies() {
        // No other module is required.
        return DependencyInjectionModule.requires();
    }

    @Override
    public TypeReflections types() {
        // Only ClauseBuilder is registered. FilteredSQLQuery and FilterSyntaxException are created
        // directly.
        return DependencyInjectionModule.types(ClauseBuilder.class);
    }
}
