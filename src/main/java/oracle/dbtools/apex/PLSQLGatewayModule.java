/*
 * Registers the PL/SQL gateway with dependency injection under the name "oracle.dbtools.apex".
 * dependencies() declares the common, HTTP, configuration and JDBC modules it relies on. types()
 * lists the classes made available for injection, including ModApex, its bot policy, caches,
 * statistics, settings, lifecycle and OWA procedures.
 */
package oracle.dbtools.apex;

import jakarta.inject.Named;

import oracle.dbtools.apex.security.ValidatedProceduresCache;
import oracle.dbtools.apex.statistics.ModApexStats;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

@Provides
@Named(PLSQLGatewayModule.NAME)
public class PLSQLGatewayModule implements DependencyInjectionModule {

  public static final String NAME = "oracle.dbtools.apex";

  @Override
  public ModuleDependencies dependencies() {
    return DependencyInjectionModule.requires(CommonModule.class, HttpModule.class, ConfModule.class, JDBCCommonModule.class);
  }

  @Override
  public TypeReflections types() {
    return DependencyInjectionModule.types(ApexBotPolicy.class, ValidatedProceduresCache.class, ModApexStats.class, ModApex.class, ModApexLifecycle.class, ModApexSettings.class, OWAProcedures.class);
  }

}
