/*
 * Declares the BAAS dependency-injection module: its name, the modules it requires and the full
 * set of types it contributes. dependencies() ties it to CommonModule and ConfModule. types()
 * lists everything that makes up the feature: settings, crypto, the credentials map, HTTP clients,
 * command-line classes, the many servlets and verifiers, and the resource module delegates. Both
 * methods only return descriptions built by static helpers on DependencyInjectionModule; neither
 * creates or wires any instance itself. Keeping the list complete matters, because the module
 * exposes only what types() returns.
 */
package oracle.dbtools.baas;

import jakarta.inject.Named;

import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.email.BAASEmailRequestTypeVerifier;
import oracle.dbtools.baas.email.BAASEmailVerifier;
import oracle.dbtools.baas.email.BAASResetPwdServlet;
import oracle.dbtools.baas.email.BAASSendEmailServlet;
import oracle.dbtools.baas.email.BAASVerifyCodeServlet;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.baas.idcs.console.BaasIDCSSetupServlet;
import oracle.dbtools.baas.idcs.console.IDCSIdpServlet;
import oracle.dbtools.baas.idcs.console.IDCSPwdPolicy;
import oracle.dbtools.baas.idcs.console.IDCSUsersDisable;
import oracle.dbtools.baas.idcs.console.IDCSUsersServlet;
import oracle.dbtools.baas.idcs.services.BAASIDCSAuthenticateServlet;
import oracle.dbtools.baas.idcs.services.BAASIDCSChangePasswordServlet;
import oracle.dbtools.baas.idcs.services.BAASIDCSProfileServlet;
import oracle.dbtools.baas.idcs.services.BAASIDCSRevokeRefreshTokenServlet;
import oracle.dbtools.baas.idcs.services.IDCSAddUserServlet;
import oracle.dbtools.baas.idcs.services.IDCSCallbackServlet;
import oracle.dbtools.baas.idcs.services.IDCSRedirectResultServlet;
import oracle.dbtools.baas.idcs.services.IDCSResetPwdServlet;
import oracle.dbtools.baas.idcs.services.IDCSSendEmailServlet;
import oracle.dbtools.baas.idcs.services.IDCSSocialLink;
import oracle.dbtools.baas.idcs.services.IDCSSocialServlet;
import oracle.dbtools.baas.idcs.services.IDCSVerifyCodeServlet;
import oracle.dbtools.baas.oci.console.OCIConsoleListServlet;
import oracle.dbtools.baas.oci.console.OCIConsoleOpServlet;
import oracle.dbtools.baas.oci.console.OCIConsolePARServlet;
import oracle.dbtools.baas.oci.console.OCIXMLSetupServlet;
import oracle.dbtools.baas.oci.services.OCIGenPreAuthServlet;
import oracle.dbtools.baas.oci.services.OCIObjectGetMetadataServlet;
import oracle.dbtools.baas.oci.services.OCIObjectListServlet;
import oracle.dbtools.baas.oci.services.OCIObjectOpServlet;
import oracle.dbtools.baas.onprem.AppCheckProviderServlet;
import oracle.dbtools.baas.onprem.AttestationServlet;
import oracle.dbtools.baas.onprem.BAASCallbackServlet;
import oracle.dbtools.baas.onprem.BAASGetCredentialServlet;
import oracle.dbtools.baas.onprem.BAASIDPServlet;
import oracle.dbtools.baas.onprem.BAASJWKServlet;
import oracle.dbtools.baas.onprem.BAASRedirectResultServlet;
import oracle.dbtools.baas.onprem.BAASTokenConsoleServlet;
import oracle.dbtools.baas.onprem.BAASTokenServiceServlet;
import oracle.dbtools.baas.onprem.OnPremXmlSetupServlet;
import oracle.dbtools.cmdline.CommandLineLog;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.onprem.BAASAuthCredentialsMap;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegates;

/**
 * Qualified with NAME, which is the same string as this package's name.
 */
@Provides
@Named( BAASModule.NAME )
public class BAASModule implements DependencyInjectionModule
{
  public static final String NAME = "oracle.dbtools.baas";

  @Override
  public ModuleDependencies dependencies()
  {
    // Declares CommonModule and ConfModule as the only modules this one requires; any further
    // module this one relies on has to be added to this call.
    return DependencyInjectionModule.requires( CommonModule.class, ConfModule.class );
  }

  /**
   * Besides the BAAS package's own classes, the list includes types from other packages, such as
   * CommandLineLog, BAASAuthCredentialsMap and ResourceModuleDelegates, which are contributed as
   * part of this module too.
   */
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
                                            BAASEmailRequestTypeVerifier.class, BAASEmailVerifier.class,
                                            BaasIDCSSetupServlet.class, IDCSIdpServlet.class, IDCSPwdPolicy.class,
                                            IDCSUsersDisable.class, IDCSUsersServlet.class,
                                            BAASIDCSAuthenticateServlet.class, BAASIDCSChangePasswordServlet.class,
                                            BAASIDCSProfileServlet.class, BAASIDCSRevokeRefreshTokenServlet.class,
                                            IDCSAddUserServlet.class, IDCSCallbackServlet.class,
                                            IDCSRedirectResultServlet.class, IDCSResetPwdServlet.class,
                                            IDCSSendEmailServlet.class, IDCSSocialLink.class, IDCSSocialServlet.class,
                                            IDCSVerifyCodeServlet.class,
                                            OCIConsoleListServlet.class, OCIConsoleOpServlet.class,
                                            OCIConsolePARServlet.class, OCIXMLSetupServlet.class,
                                            OCIGenPreAuthServlet.class, OCIObjectGetMetadataServlet.class,
                                            OCIObjectListServlet.class, OCIObjectOpServlet.class,
                                            AppCheckProviderServlet.class, AttestationServlet.class,
                                            BAASCallbackServlet.class, BAASGetCredentialServlet.class,
                                            BAASIDPServlet.class, BAASJWKServlet.class,
                                            BAASRedirectResultServlet.class, BAASTokenConsoleServlet.class,
                                            BAASTokenServiceServlet.class, OnPremXmlSetupServlet.class,
                                            ResourceModuleDelegates.class );
  }

}
