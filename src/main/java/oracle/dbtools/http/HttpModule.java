/*
 * Declares the dependency-injection module for the HTTP layer: the other modules it needs and the
 * classes it contributes. The framework reads dependencies() to learn which modules must also be
 * present, and types() to learn which classes this module offers for injection. Together these two
 * methods are the module's whole contract; nothing here creates objects or holds state. The Named
 * value ties the module to its NAME constant, so other code can refer to the module by that
 * string.
 */
package oracle.dbtools.http;

import jakarta.inject.Named;

import oracle.dbtools.auth.AuthModule;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.entrypoint.EntryPointModule;
import oracle.dbtools.http.auth.AuthenticationFilter;
import oracle.dbtools.http.auth.AuthorizationConstraintsDispatchHook;
import oracle.dbtools.http.auth.AuthorizationConstraintsProvider;
import oracle.dbtools.http.auth.AuthorizationDispatchHook;
import oracle.dbtools.http.auth.CurrentSessionServlet;
import oracle.dbtools.http.auth.ForceAuthFilter;
import oracle.dbtools.http.auth.HttpBasicChallengeConstraint;
import oracle.dbtools.http.auth.IdentityDomains;
import oracle.dbtools.http.auth.RequestAuthorizationProvider;
import oracle.dbtools.http.auth.TrustedHostUrlResolver;
import oracle.dbtools.http.auth.external.ExternalAccessValidationFilter;
import oracle.dbtools.http.auth.external.ExternalContainerSessions;
import oracle.dbtools.http.auth.external.ExternalSessionFilter;
import oracle.dbtools.http.auth.external.HttpHeaderSession;
import oracle.dbtools.http.cookies.HttpCookieHeaders;
import oracle.dbtools.http.cookies.HttpCookiesProvider;
import oracle.dbtools.http.cookies.auth.DefaultSessionCSRFFilter;
import oracle.dbtools.http.cookies.crypto.CryptoCookiesProvider;
import oracle.dbtools.http.cookies.messages.StatusMessagesProvider;
import oracle.dbtools.http.cookies.refresh.SessionCookieServlet;
import oracle.dbtools.http.cors.CORSDispatchHook;
import oracle.dbtools.http.cors.CORSPreflightFilter;
import oracle.dbtools.http.cors.CORSResponseFilter;
import oracle.dbtools.http.cors.CrossOriginRequests;
import oracle.dbtools.http.dispatch.AllServlets;
import oracle.dbtools.http.dispatch.DispatchableServlets;
import oracle.dbtools.http.dispatch.DispatchableServletsChooser;
import oracle.dbtools.http.dispatch.MetaDataFactory;
import oracle.dbtools.http.dispatch.PathTemplatesProvider;
import oracle.dbtools.http.dispatch.PrivilegeMappingsProvider;
import oracle.dbtools.http.dispatch.hooks.BrowserSecurityDispatchHook;
import oracle.dbtools.http.dispatch.hooks.ContentTypeValidationDispatchHook;
import oracle.dbtools.http.dispatch.hooks.DispatchHooks;
import oracle.dbtools.http.dispatch.hooks.FrameOptionsDispatchHook;
import oracle.dbtools.http.dispatch.hooks.OptionsMethodDispatchHook;
import oracle.dbtools.http.dispatch.hooks.PaginationDispatchHook;
import oracle.dbtools.http.dispatch.hooks.PathValidationDispatchHook;
import oracle.dbtools.http.ecid.ECIDsProvider;
import oracle.dbtools.http.entrypoint.Dispatcher;
import oracle.dbtools.http.entrypoint.EntryPoint;
import oracle.dbtools.http.entrypoint.EntryPointServlet;
import oracle.dbtools.http.errors.ErrorPageFilter;
import oracle.dbtools.http.etags.EntityTagsProvider;
import oracle.dbtools.http.filters.AbsoluteLocationFilter;
import oracle.dbtools.http.filters.Filters;
import oracle.dbtools.http.forwarding.ForwardedRequestsProvider;
import oracle.dbtools.http.forwarding.ForwardingFailedFilter;
import oracle.dbtools.http.forwarding.ForwardingFilter;
import oracle.dbtools.http.forwarding.QueryFilteringRewrite;
import oracle.dbtools.http.forwarding.TrailingSlashes;
import oracle.dbtools.http.remote.validate.RemoteAuthorizationConstraintsDispatchHook;
import oracle.dbtools.http.remote.validate.RemoteHostValidationCaches;
import oracle.dbtools.http.remote.validate.RemoteValidationProvider;
import oracle.dbtools.http.resource.pagination.impl.PaginatedRequestsProvider;
import oracle.dbtools.http.resources.CompressionFilterProvider;
import oracle.dbtools.http.resources.HttpResourcesProvider;
import oracle.dbtools.http.routes.RoutePatternsProvider;
import oracle.dbtools.http.secure.BrowserSecurityResponseFilter;
import oracle.dbtools.http.secure.ForceHttpsFilter;
import oracle.dbtools.http.secure.HostHeaderFilter;
import oracle.dbtools.http.secure.ServiceWorkerAllowedResponseFilter;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.http.servlet.HttpRequestsBootstrap;
import oracle.dbtools.http.servlet.RuntimeEnvironment;
import oracle.dbtools.http.settings.HttpSettings;
import oracle.dbtools.http.transport.TransportValidation;
import oracle.dbtools.http.transport.TransportValidationHook;
import oracle.dbtools.json.JSONModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.query.filtering.FilteringModule;

/**
 * Provides marks the class for the injection framework, and Named registers it under the same
 * string as NAME, so the two cannot drift apart.
 */
@Provides
@Named(HttpModule.NAME)
public class HttpModule implements DependencyInjectionModule {

    /**
     * Matches this package's name; referenced by the Named annotation above, so changing it
     * changes the module's registered name.
     */
    public final static String NAME = "oracle.dbtools.http";

    /**
     * Lists the seven modules the framework must also load, because the classes registered in
     * types() inject services from common, configuration, JSON, authentication, JDBC, query
     * filtering and entry-point code.
     */
    public ModuleDependencies dependencies() {
        // Adding a module here is needed whenever a class registered below starts depending on a
        // type that only that module provides.
        return DependencyInjectionModule.requires(CommonModule.class, ConfModule.class, JSONModule.class, AuthModule.class,
                JDBCCommonModule.class, FilteringModule.class, EntryPointModule.class);
    }

    /**
     * Returns the classes this module offers to the injection framework; a class in this package
     * that is left out of this list is not registered by this module.
     */
    public TypeReflections types() {

        // The entries are grouped by subpackage under short comments, though some groups hold
        // classes from neighbouring packages: the filters group includes the secure response
        // filters, and the servlet group includes HttpSettings from the settings package.
        // DateFormatter is in this same package, so it needs no import. Every class listed must be
        // imported or be in this package, and each must be a type the framework can construct,
        // otherwise module setup fails when the list is built.
        return DependencyInjectionModule.types(
                // auth.external
                ExternalAccessValidationFilter.class, ExternalContainerSessions.class,
                ExternalSessionFilter.class, HttpHeaderSession.class,

                // auth
                AuthenticationFilter.class, AuthorizationConstraintsDispatchHook.class,
                AuthorizationConstraintsProvider.class, AuthorizationDispatchHook.class,
                CurrentSessionServlet.class, ForceAuthFilter.class, HttpBasicChallengeConstraint.class,
                IdentityDomains.class, TrustedHostUrlResolver.class, RequestAuthorizationProvider.class,
        
                // servlet
                RuntimeEnvironment.class,
                
                // cookies
                DefaultSessionCSRFFilter.class, CryptoCookiesProvider.class, StatusMessagesProvider.class,
                HttpCookiesProvider.class, SessionCookieServlet.class,

                // cors
                CORSDispatchHook.class, CORSPreflightFilter.class, CORSResponseFilter.class,
                CrossOriginRequests.class,

                // dispatch
                BrowserSecurityDispatchHook.class, ContentTypeValidationDispatchHook.class, DispatchHooks.class, FrameOptionsDispatchHook.class,
                OptionsMethodDispatchHook.class, PaginationDispatchHook.class, PathValidationDispatchHook.class,
                AllServlets.class, DispatchableServlets.class, DispatchableServletsChooser.class,
                MetaDataFactory.class, PathTemplatesProvider.class, PrivilegeMappingsProvider.class,

                // ecids
                ECIDsProvider.class,
                
                // entrypoint
                Dispatcher.class, EntryPoint.class, EntryPointServlet.class,

                // errors
                ErrorPageFilter.class,
                
                // etags
                EntityTagsProvider.class,

                // filters
                AbsoluteLocationFilter.class, BrowserSecurityResponseFilter.class, ServiceWorkerAllowedResponseFilter.class, Filters.class,

                // forwarding
                ForwardedRequestsProvider.class, ForwardingFailedFilter.class, ForwardingFilter.class,
                QueryFilteringRewrite.class, TrailingSlashes.class,
                
                // remote.validate
                RemoteAuthorizationConstraintsDispatchHook.class, RemoteHostValidationCaches.class,
                RemoteValidationProvider.class,
                
                // resources
                PaginatedRequestsProvider.class, CompressionFilterProvider.class, HttpResourcesProvider.class,
                RoutePatternsProvider.class,
                
                // secure
                ForceHttpsFilter.class, HostHeaderFilter.class,
                
                // servlet
                DispatchableServletDependencies.class, HttpRequestsBootstrap.class, HttpSettings.class,
                
                // transport
                TransportValidation.class, TransportValidationHook.class,

                // core
                DateFormatter.class, HttpCookieHeaders.class);

    }
}
