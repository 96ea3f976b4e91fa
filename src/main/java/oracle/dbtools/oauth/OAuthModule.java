/*
 * Declares the dependency-injection module named oracle.dbtools.oauth, telling the container which
 * other modules must be present and which OAuth types this module contributes. dependencies names
 * the required modules. types lists the classes to register: built-in client and crypto-token
 * authentication, the OAuth provider, resources and settings, both the schema and pool JWT
 * variants, and the token and token-reset endpoints.
 */
package oracle.dbtools.oauth;

import jakarta.inject.Named;

import oracle.dbtools.auth.AuthModule;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.entrypoint.EntryPointModule;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.oauth.clients.builtin.OAuthBuiltInClientAuthenticator;
import oracle.dbtools.oauth.crypto.tokens.OAuthCryptoTokenAuthenticator;
import oracle.dbtools.oauth.crypto.tokens.OAuthTokenServlet;
import oracle.dbtools.oauth.jwt.common.JWKStateCache;
import oracle.dbtools.oauth.jwt.pool.PoolJWKStateLoader;
import oracle.dbtools.oauth.jwt.pool.PoolJWTAuthenticator;
import oracle.dbtools.oauth.jwt.profile.pool.PoolJWTParser;
import oracle.dbtools.oauth.jwt.profile.pool.PoolJWTProfileJWKStateProvider;
import oracle.dbtools.oauth.jwt.profile.pool.PoolJWTProfileLoader;
import oracle.dbtools.oauth.jwt.profile.schema.JWTProfileJWKStateProvider;
import oracle.dbtools.oauth.jwt.profile.schema.JWTProfileLoader;
import oracle.dbtools.oauth.jwt.profile.schema.JWTProfileParser;
import oracle.dbtools.oauth.jwt.schema.JWKStateLoader;
import oracle.dbtools.oauth.jwt.schema.JWTAuthenticator;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.rest.RESTfulServicesModule;

@Provides
@Named(OAuthModule.NAME)
public class OAuthModule implements DependencyInjectionModule
{
    public static final String NAME = "oracle.dbtools.oauth";

    /**
     * Names the seven modules that must be loaded alongside this one, among them the HTTP,
     * configuration, JDBC, REST and authentication modules.
     */
    @Override
    public ModuleDependencies dependencies()
    {
        return DependencyInjectionModule.requires(CommonModule.class, 
                        HttpModule.class, 
                        ConfModule.class, 
                        JDBCCommonModule.class, 
                        RESTfulServicesModule.class,
                        EntryPointModule.class,
                        AuthModule.class);
    }

    /**
     * The JWT classes come in two parallel sets, one from the jwt.schema and jwt.profile.schema
     * packages and one from the pool packages, and both sets are registered together with the
     * shared JWKStateCache.
     */
    @Override
    public TypeReflections types()
    {
        return DependencyInjectionModule.types(OAuthBuiltInClientAuthenticator.class,
        			OAuthCryptoTokenAuthenticator.class,
        			OAuthTokenServlet.class,
                        AccessTokensFactory.class,
                        OAuthApprovalRequest.class,
                        OAuthApprovalResponse.class,
                        OAuthBuiltInPrivilegesProvider.class, 
                        OAuthClientAuthenticator.class,
                        OAuthProviderImpl.class,
                        OAuthResourceAuthenticator.class,
                        OAuthResources.class,
                        OAuthSettings.class,

                        JWTAuthenticator.class, 
                        JWKStateCache.class, 
                        JWKStateLoader.class,
                        JWTProfileJWKStateProvider.class,
                        JWTProfileLoader.class,
                        JWTProfileParser.class,
                        PoolJWKStateLoader.class, 
                        PoolJWTAuthenticator.class, 
                        PoolJWTParser.class,
                        PoolJWTProfileJWKStateProvider.class,
                        PoolJWTProfileLoader.class, 
                        OAuthTokenEndpoint.class, 
                        OAuthTokenResetEndpoint.class,
                        Scopes.class
                        
                );
    }

}
