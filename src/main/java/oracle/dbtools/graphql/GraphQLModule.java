/*
 * Declares a dependency-injection module: it names the modules it builds on and the types it
 * contributes, so the container can wire the GraphQL servlets together with their engine context,
 * settings and schema cache.
 */
package oracle.dbtools.graphql;

import jakarta.inject.Named;

import oracle.dbtools.common.CommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.graphql.engine.GraphQLEngineContext;
import oracle.dbtools.graphql.settings.GraphQLSettings;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.json.JSONModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.rest.schema.WebServiceSchemaCache;

/**
 * Registers the GraphQL endpoint ({@code /_/graphql}), the GraphiQL editor ({@code /_/graphiql/})
 * and the engine and settings they run with.
 */
@Provides
@Named(GraphQLModule.NAME)
public class GraphQLModule implements DependencyInjectionModule {

    /** The module name, the package name */
    public static final String NAME = "oracle.dbtools.graphql";

    @Override
    public ModuleDependencies dependencies() {
        // Requires the common, configuration, HTTP and JSON modules, which are loaded alongside
        // this one.
        return DependencyInjectionModule.requires(CommonModule.class, ConfModule.class, HttpModule.class, JSONModule.class);
    }

    @Override
    public TypeReflections types() {
        // WebServiceSchemaCache is listed among this module's types even though it lives in
        // another package.
        return DependencyInjectionModule.types(GraphQLServlet.class, GraphiqlServlet.class, GraphiqlProtectedServlet.class,
                GraphQLEngineContext.class, GraphQLSettings.class, WebServiceSchemaCache.class);
    }
}
