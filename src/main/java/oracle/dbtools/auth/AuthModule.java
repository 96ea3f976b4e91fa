/*
 * Names the injector module after its package, declares that it needs only the common module, and
 * lists fourteen authentication types for the injector, from settings and crypto keys to
 * principals, privileges, challenges, tokens and sessions.
 */
package oracle.dbtools.auth;

import jakarta.inject.Named;

import oracle.dbtools.auth.challenges.ChallengesProvider;
import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.auth.crypto.FallbackCryptoKeys;
import oracle.dbtools.auth.file.FileAuthenticator;
import oracle.dbtools.auth.privileges.PrivilegeConstraintsProvider;
import oracle.dbtools.auth.privileges.builtin.BuiltInPrivilegesProvider;
import oracle.dbtools.auth.sessions.SecurityTokens;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.auth.settings.AuthSettings;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.PrivilegeSets;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Registers the authentication services: the security settings, crypto keys, the credentials
 * file authenticator, principals, challenges, sessions and the built-in privileges.
 */
@Provides
@Named(AuthModule.NAME)
public class AuthModule implements DependencyInjectionModule {

    /** The module name, the package name */
    public static final String NAME = "oracle.dbtools.auth"; //$NON-NLS-1$

    @Override
    public ModuleDependencies dependencies() {
        // The common module is the one and only module this one declares as a requirement.
        return DependencyInjectionModule.requires(CommonModule.class);
    }

    @Override
    public TypeReflections types() {
        // The injector learns of these classes only through this list, so an authentication class
        // not named here is not supplied by this module; the list is in alphabetical order by
        // simple class name.
        return DependencyInjectionModule.types(
            AuthSettings.class,
            Authenticators.class,
            BuiltInPrivilegesProvider.class,
            ChallengesProvider.class,
            CryptoKeys.class,
            FallbackCryptoKeys.class,
            FileAuthenticator.class,
            PARBasedPrincipalsProvider.class,
            PrivilegeConstraintsProvider.class,
            PrivilegeSets.class,
            RoleBasedPrincipals.class,
            ScopeBasedPrincipals.class,
            SecurityTokens.class,
            Sessions.class
        );
    }
}
