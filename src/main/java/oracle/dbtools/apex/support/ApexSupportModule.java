package oracle.dbtools.apex.support;

import jakarta.inject.Named;

import oracle.dbtools.apex.PLSQLGatewayModule;
import oracle.dbtools.apex.support.auth.ApexSessionQueryRewriteFilter;
import oracle.dbtools.apex.support.resources.ApexStaticResourcesServlet;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.rest.RESTfulServicesModule;

/**
 * Registers the APEX support types with the injector under the package name: the
 * {@code _apex_session} filter, the APEX static files servlet and the APEX support settings.
 */
@Provides
@Named(ApexSupportModule.NAME)
public class ApexSupportModule implements DependencyInjectionModule {

  public static final String NAME = "oracle.dbtools.apex.support";

  @Override
  public ModuleDependencies dependencies() {
    // The static files servlet uses the gateway's bot policy, the web agent's settings and the
    // JDBC statements service.
    return DependencyInjectionModule.requires(CommonModule.class, HttpModule.class, JDBCCommonModule.class,
        PLSQLGatewayModule.class, RESTfulServicesModule.class);
  }

  @Override
  public TypeReflections types() {
    // Only these three types are registered by this module.
    return DependencyInjectionModule.types(ApexSessionQueryRewriteFilter.class, ApexStaticResourcesServlet.class,
        ApexSupportSettings.class);
  }
}
