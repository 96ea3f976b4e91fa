/*
 * Declares the dependency injection module for the oracle.dbtools.rest package. The class is
 * marked with @Provides and named by its own NAME constant, and it answers two questions through
 * its two overrides. dependencies() names the other modules this one needs, and types() returns
 * the concrete classes that belong to this module: servlets, resource generators, dispatchers,
 * hooks, caches, providers and authenticators. Neither method holds or shares state. Each builds
 * its result by passing class literals to a static helper on DependencyInjectionModule, so the
 * module's whole contents are fixed at compile time by those two argument lists.
 */
package oracle.dbtools.rest;

import jakarta.inject.Named;

import oracle.dbtools.apex.PLSQLGatewayModule;
import oracle.dbtools.auth.AuthModule;
import oracle.dbtools.cache.CacheModule;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.entrypoint.EntryPointModule;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.json.JSONModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.query.filtering.FilteringModule;
import oracle.dbtools.rest.custom.PublicHelloServlet;
import oracle.dbtools.rest.deepsec.DeepSecDispatchHook;
import oracle.dbtools.rest.deepsec.DeepSecPostAuthenticationFilter;
import oracle.dbtools.rest.metadata.catalog.MetadataCatalogCache;
import oracle.dbtools.rest.metadata.catalog.MetadataCatalogItemsServlet;
import oracle.dbtools.rest.metadata.catalog.MetadataCatalogServlet;
import oracle.dbtools.rest.metadata.catalog.swagger.BindExtractorImpl;
import oracle.dbtools.rest.metadata.catalog.swagger.OpenAPIModelGeneratorImpl;
import oracle.dbtools.rest.metadata.catalog.swagger.SQLParameters;
import oracle.dbtools.rest.metadata.catalog.swagger.SecurityChecker;
import oracle.dbtools.rest.metadata.catalog.swagger.SwaggerCatalogItemsServlet;
import oracle.dbtools.rest.metadata.catalog.swagger.SwaggerCatalogServlet;
import oracle.dbtools.rest.metadata.catalog.swagger.SwaggerModelGeneratorImpl;
import oracle.dbtools.rest.metadata.catalog.swagger.types.ORDSTypes;
import oracle.dbtools.rest.owa.OracleWebAgent;
import oracle.dbtools.rest.owa.OracleWebAgentHooks;
import oracle.dbtools.rest.owa.OracleWebAgentSettings;
import oracle.dbtools.rest.owa.RESTfulServicesPreHooks;
import oracle.dbtools.rest.par.PARMatcher;
import oracle.dbtools.rest.par.PARURIAuthenticator;
import oracle.dbtools.rest.par.state.PARStateDecoder;
import oracle.dbtools.rest.requests.RequestParametersProvider;
import oracle.dbtools.rest.resource.ResourceIdentifiersProvider;
import oracle.dbtools.rest.resource.cache.CachedResourceDispatcher;
import oracle.dbtools.rest.resource.cache.SchemaCaches;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorConnections;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorProviderMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorSQLDependencies;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorTypesServlet;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorsProvider;
import oracle.dbtools.rest.resource.generator.csv.CSVQueryResourceGenerator;
import oracle.dbtools.rest.resource.generator.error.AutoRestGeneratorErrors;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.generator.etag.EntityTagGenerator;
import oracle.dbtools.rest.resource.generator.json.JSONCollectionResourceGenerator;
import oracle.dbtools.rest.resource.generator.json.JSONFeedResourceGenerator;
import oracle.dbtools.rest.resource.generator.json.JSONItemResourceGenerator;
import oracle.dbtools.rest.resource.generator.json.JSONQueryOneRowResourceGenerator;
import oracle.dbtools.rest.resource.generator.json.JSONQueryResourceGenerator;
import oracle.dbtools.rest.resource.generator.media.MediaResourceGenerator;
import oracle.dbtools.rest.resource.generator.object.ObjectBatchLoadGenerator;
import oracle.dbtools.rest.resource.generator.object.ObjectCollectionGenerator;
import oracle.dbtools.rest.resource.generator.object.ObjectExecuteGenerator;
import oracle.dbtools.rest.resource.generator.object.ObjectFilterDeleteGenerator;
import oracle.dbtools.rest.resource.generator.object.ObjectItemCreateGenerator;
import oracle.dbtools.rest.resource.generator.object.ObjectItemDeleteGenerator;
import oracle.dbtools.rest.resource.generator.object.ObjectItemGenerator;
import oracle.dbtools.rest.resource.generator.object.ObjectItemUpdateGenerator;
import oracle.dbtools.rest.resource.generator.object.ObjectStatements;
import oracle.dbtools.rest.resource.generator.object.ObjectVectorSearchGenerator;
import oracle.dbtools.rest.resource.generator.plsql.PLSQLGenerator;
import oracle.dbtools.rest.resource.jdbc.JDBCClientInfoHook;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResourcesProvider;
import oracle.dbtools.rest.resource.jdbc.JDBCResourceDispatchHook;
import oracle.dbtools.rest.resource.jdbc.JDBCResourceDispatcher;
import oracle.dbtools.rest.resource.jdbc.JDBCResourceStatementsProvider;
import oracle.dbtools.rest.resource.jdbc.JDBCResourcesProvider;
import oracle.dbtools.rest.resource.jdbc.LegacyFeedResource;
import oracle.dbtools.rest.resource.jdbc.LegacyQueryOneRowResource;
import oracle.dbtools.rest.resource.jdbc.LegacyQueryResource;
import oracle.dbtools.rest.resource.jdbc.LegacyResultSets;
import oracle.dbtools.rest.resource.jdbc.PARHandlerBindingDispatchHook;
import oracle.dbtools.rest.resource.jdbc.ResultSets;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooksProvider;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegates;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.modules.jdbc.JDBCModuleResources;
import oracle.dbtools.rest.resource.modules.jdbc.JDBCModules;
import oracle.dbtools.rest.resource.modules.jdbc.JDBCPrivilegeConstraints;
import oracle.dbtools.rest.resource.modules.xml.BuiltInResourcesProvider;
import oracle.dbtools.rest.resource.modules.xml.StaticAdminModules;
import oracle.dbtools.rest.resource.modules.xml.StaticAdminModulesDispatcher;
import oracle.dbtools.rest.resource.modules.xml.StaticCDBOnlyAdminModules;
import oracle.dbtools.rest.resource.modules.xml.StaticCDBOnlyAdminModulesDispatcher;
import oracle.dbtools.rest.resource.modules.xml.StaticManifests;
import oracle.dbtools.rest.resource.modules.xml.StaticModuleRoutes;
import oracle.dbtools.rest.resource.modules.xml.StaticModules;
import oracle.dbtools.rest.resource.modules.xml.StaticModulesDispatcher;
import oracle.dbtools.rest.resource.modules.xml.StaticPrivileges;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceModulesProvider;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCCallableResources;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularResources;
import oracle.dbtools.rest.resource.pagination.PaginationSettings;
import oracle.dbtools.rest.resource.pagination.impl.PaginationProvider;
import oracle.dbtools.rest.resource.privileges.cache.CachedPrivilegeMappings;
import oracle.dbtools.rest.resource.privileges.jdbc.JDBCPrivilegeMappings;
import oracle.dbtools.rest.resource.privileges.jdbc.JDBCPrivileges;
import oracle.dbtools.rest.resource.roles.jdbc.JDBCRoles;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.settings.RESTfulServicesSettings;
import oracle.dbtools.rest.sso.JDBCSingleSignOnAuthenticator;
import oracle.dbtools.rest.sso.SSOHeaderValidator;
import oracle.dbtools.rest.userproperties.GlobalPublicProperties;
import oracle.dbtools.rest.userproperties.PublicPropertiesServlet;
import oracle.dbtools.rest.versioning.APIDescriptionConnectionSchemaTypePatterns;
import oracle.dbtools.rest.versioning.APIDescriptionDispatcher;
import oracle.dbtools.rest.versioning.StaticAPIDescriptions;
import oracle.dbtools.url.mapping.URLMappingModule;

@Provides
@Named(RESTfulServicesModule.NAME)
public class RESTfulServicesModule implements DependencyInjectionModule
{
    static final public String NAME ="oracle.dbtools.rest";

    /**
     * Names the modules that must be present alongside this one. It calls the static requires
     * helper each time it is invoked and takes no arguments. The returned ModuleDependencies
     * therefore depends only on the class literals passed below, never on runtime configuration or
     * on earlier calls.
     */
    @Override
    public ModuleDependencies dependencies()
    {
        // Eleven module classes are named: common, configuration, entry point, auth, cache, shared
        // JDBC, HTTP, filtering, JSON, PL/SQL gateway and URL mapping. Each one is a class literal
        // backed by an import above, so a module that is removed or renamed breaks compilation
        // here rather than going unnoticed. Nothing in this method depends on the order of the
        // arguments.
        return DependencyInjectionModule.requires(
          CommonModule.class,
          ConfModule.class,
          EntryPointModule.class,
          AuthModule.class,
          CacheModule.class,
          JDBCCommonModule.class,
          HttpModule.class,
          FilteringModule.class,
          JSONModule.class,
          PLSQLGatewayModule.class,
          URLMappingModule.class
        );
    }

    /**
     * Returns the classes that make up this module as a TypeReflections built from the list below.
     * Like dependencies(), it keeps no state and takes no input, so its result is determined
     * entirely by its source. Removing an entry removes that class from what this module reports,
     * even if the import stays.
     */
    @Override
    public TypeReflections types()
    {
      // The list covers OpenAPI and Swagger catalog generation, the metadata catalog and its
      // cache, web agent settings and hooks, and resource generators for JSON, CSV, media, PL/SQL
      // and table objects. It also includes JDBC dispatchers and dispatch hooks, DeepSec hooks,
      // static and JDBC-backed resource modules, privileges and roles, pagination, PAR matching
      // and state decoding, single sign-on checks and public properties. Only classes passed here
      // reach the result; an import alone adds nothing. For example, a new servlet beside
      // PublicHelloServlet needs both an import and an entry. The list is unsorted, so search for
      // a class before adding it.
      return DependencyInjectionModule.types(
         BindExtractorImpl.class,
         ORDSTypes.class,
         SQLParameters.class,
         SwaggerCatalogItemsServlet.class,
         SwaggerCatalogServlet.class,
         SwaggerModelGeneratorImpl.class,
         MetadataCatalogItemsServlet.class,
         MetadataCatalogServlet.class,
         OracleWebAgent.class,
         OracleWebAgentHooks.class,
         OracleWebAgentSettings.class,
         RESTfulServicesPreHooks.class,
         RequestParametersProvider.class,
         CachedResourceDispatcher.class,
         SchemaCaches.class,
         CSVQueryResourceGenerator.class,
         ResourceGeneratorErrors.class,
         EntityTagGenerator.class,
         JSONCollectionResourceGenerator.class,
         JSONFeedResourceGenerator.class,
         JSONItemResourceGenerator.class,
         JSONQueryOneRowResourceGenerator.class,
         JSONQueryResourceGenerator.class,
         MediaResourceGenerator.class,
         ObjectBatchLoadGenerator.class,
         ObjectCollectionGenerator.class,
         ObjectExecuteGenerator.class,
         ObjectFilterDeleteGenerator.class,
         ObjectItemCreateGenerator.class,
         ObjectItemDeleteGenerator.class,
         ObjectItemGenerator.class,
         ObjectItemUpdateGenerator.class,
         ObjectStatements.class,
         PLSQLGenerator.class,
         ResourceGeneratorConnections.class,
         ResourceGeneratorProviderMetadata.class,
         ResourceGeneratorsProvider.class,
         ResourceGeneratorSQLDependencies.class,
         ResourceGeneratorTypesServlet.class,
         JDBCDispatchHooksProvider.class,
         DeepSecDispatchHook.class,
         DeepSecPostAuthenticationFilter.class,
         JDBCClientInfoHook.class,
         JDBCCollectionResourcesProvider.class,
         PARHandlerBindingDispatchHook.class,
         JDBCResourceDispatcher.class,
         JDBCResourceDispatchHook.class,
         JDBCResourcesProvider.class,      
         JDBCResourceStatementsProvider.class,
         LegacyFeedResource.class,
         LegacyQueryOneRowResource.class,
         LegacyQueryResource.class,
         LegacyResultSets.class,
         ResultSets.class,
         JDBCModuleResources.class,
         JDBCModules.class,
         JDBCPrivilegeConstraints.class,
         StaticAdminModules.class,
         StaticAdminModulesDispatcher.class,
         StaticCDBOnlyAdminModules.class,
         StaticCDBOnlyAdminModulesDispatcher.class,
         StaticManifests.class,
         StaticModuleRoutes.class,
         StaticModules.class,
         StaticModulesDispatcher.class,
         StaticPrivileges.class,
         XMLResourceModulesProvider.class,
         ResourceModuleDelegates.class,
         ResourceModulePatterns.class,
         JDBCCallableResources.class,
         JDBCTabularResources.class,
         PaginationProvider.class,
         CachedPrivilegeMappings.class,
         JDBCPrivilegeMappings.class,
         JDBCPrivileges.class,
         JDBCRoles.class,
         ResourceIdentifiersProvider.class,
         SQLDependencies.class,
         RESTfulServicesSettings.class,
         APIDescriptionConnectionSchemaTypePatterns.class, 
         APIDescriptionDispatcher.class, 
         StaticAPIDescriptions.class,
         OpenAPIModelGeneratorImpl.class,
         SecurityChecker.class,
         BuiltInResourcesProvider.class,
         PaginationSettings.class,
         PublicPropertiesServlet.class,
         AutoRestGeneratorErrors.class,
         GlobalPublicProperties.class,
         ObjectVectorSearchGenerator.class,
         PARURIAuthenticator.class,
         PARStateDecoder.class,
         PARMatcher.class,
         JDBCSingleSignOnAuthenticator.class,
         SSOHeaderValidator.class,
         MetadataCatalogCache.class,
         PublicHelloServlet.class
         );
   }
}
