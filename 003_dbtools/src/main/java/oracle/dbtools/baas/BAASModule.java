package oracle.dbtools.baas;

import jakarta.inject.Named;

import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.email.BAASEmailRequestTypeVerifier;
import oracle.dbtools.baas.email.BAASEmailVerifier;
import oracle.dbtools.baas.email.BAASResetPwdServlet;
import oracle.dbtools.baas.email.BAASSendEmailServlet;
import oracle.dbtools.baas.email.BAASVerifyCodeServlet;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.cmdline.CommandLineLog;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.onprem.BAASAuthCredentialsMap;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Registered under NAME so other modules can refer to this module by that string.
 */
@Provides
@Named( BAASModule.NAME )
public class BAASModule implements DependencyInjectionModule
{
  public static final String NAME = "oracle.dbtools.baas";

  @Override
  public ModuleDependencies dependencies()
  {
    // Common and configuration modules must be present before the types below can be provided.
    return DependencyInjectionModule.requires( CommonModule.class, ConfModule.class );
  }

  @Override
  public TypeReflections types()
  {
    // Every injectable BAAS type: a type left out here is never created, so a new one must be
    // added here.
    return DependencyInjectionModule.types( BAASSettings.class, CryptoAgent.class, BAASAuthCredentialsMap.class,
                                            BAASHttpClients.class,
                                            BAASCommandLine.class, CommandLineLog.class,
                                            BAASCelServlet.class, CheckCycleServlet.class,
                                            BAASAuthorizedOriginsServlet.class, BAASConsoleServlet.class,
                                            BAASXMLResourceServlet.class, BAASSendEmailServlet.class,
                                            BAASVerifyCodeServlet.class, BAASResetPwdServlet.class,
                                            BAASApiKeyVerifier.class, BAASAppCheckVerifier.class,
                                            BAASRateLimitVerifier.class, ContextUriOriginVerifier.class,
                                            BAASEmailRequestTypeVerifier.class, BAASEmailVerifier.class );
  }

}
