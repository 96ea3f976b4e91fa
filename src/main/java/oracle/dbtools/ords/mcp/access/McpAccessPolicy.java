/*
 * Decides whether MCP access is on, and whether a given pool and request may use it. The mode is
 * worked out again on every call from the global settings, unless the policy was built with a
 * fixed mode. Any error while reading the settings gives UNAVAILABLE. A pool is eligible only when
 * the policy is available and the pool sets the key that the mode names. A request is then
 * authorized by checking that pool value as a JWT scope or role against the request's principal.
 */
package oracle.dbtools.ords.mcp.access;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.roles.RolesResolver;
import oracle.dbtools.auth.scopes.ScopeResolver;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.ords.mcp.McpSettings;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class McpAccessPolicy {

    /**
     * Builds a policy that ignores configuration: its mode never changes and its feature check
     * always passes.
     */
    public static McpAccessPolicy fixed(McpAccessMode mode) {
        return new McpAccessPolicy(mode);
    }

    @Inject
    public McpAccessPolicy(ConfigurationContext configurationContext) {
        this.configurationContext = configurationContext;
        this.fixedMode = null;
    }

    public McpAccessMode mode() {
        if (fixedMode != null) {
            return fixedMode;
        }
        // With no context there is nothing to read, so access stays off.
        if (configurationContext == null) {
            return McpAccessMode.UNAVAILABLE;
        }
        // Settings are read on each call rather than cached, so a configuration change is seen by
        // the next check.
        try {
            return mode(configurationContext.globalSettings());
        } catch (IOException | RuntimeException e) {
            return McpAccessMode.UNAVAILABLE;
        }
    }

    public boolean available() {
        // Both the mode and the feature switch must agree, so a complete JWT profile with the
        // feature turned off is still unavailable.
        return mode().available() && featureEnabled();
    }

    public String requiredPoolSetting() {
        return mode().poolSetting();
    }

    public boolean poolEligible(SecureConfiguration conf) {
        if (conf == null || !available()) {
            return false;
        }
        return switch (mode()) {
            // For example, in JWT_SCOPE mode a pool is eligible only if its mcp.scope value is
            // non-blank; a value of spaces alone counts as unset.
            case JWT_SCOPE, JWT_ROLE -> configured(conf.get(requiredPoolSetting()));
            default -> false;
        };
    }

    public String poolAccessValue(SecureConfiguration conf) {
        if (!poolEligible(conf)) {
            return null;
        }
        return conf.get(requiredPoolSetting());
    }

    public boolean poolAuthorized(HttpServletRequest request, SecureConfiguration conf) {
        if (!poolEligible(conf)) {
            return false;
        }
        return switch (mode()) {
            case JWT_SCOPE -> hasRequiredScope(request, poolAccessValue(conf));
            case JWT_ROLE -> hasRequiredRole(request, poolAccessValue(conf));
            default -> false;
        };
    }

    /**
     * A complete JWT profile with a non-blank role claim name selects JWT_ROLE, and the same
     * profile without one falls back to JWT_SCOPE. If any of the key URL, issuer or audience is
     * missing or blank, the result is UNAVAILABLE.
     */
    static McpAccessMode mode(SecureConfiguration globalSettings) {
        if (globalSettings == null) {
            return McpAccessMode.UNAVAILABLE;
        }
        if (!globalJwtProfileConfigured(globalSettings)) {
            return McpAccessMode.UNAVAILABLE;
        }
        return configured(globalSettings.get("mcp.security.jwt.profile.role.claim.name"))
                ? McpAccessMode.JWT_ROLE
                : McpAccessMode.JWT_SCOPE;
    }

    static boolean globalJwtProfileConfigured(SecureConfiguration globalSettings) {
        return globalSettings != null
                && configured(globalSettings.get("mcp.security.jwt.profile.jwk.url"))
                && configured(globalSettings.get("mcp.security.jwt.profile.issuer"))
                && configured(globalSettings.get("mcp.security.jwt.profile.audience"));
    }

    private McpAccessPolicy(McpAccessMode mode) {
        this.configurationContext = null;
        this.fixedMode = Objects.requireNonNull(mode, "mode");
    }

    private boolean featureEnabled() {
        if (fixedMode != null) {
            return true;
        }
        try {
            return McpSettings.featureEnabled(configurationContext);
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static boolean configured(String value) {
        return value != null && !value.isBlank();
    }

    private static boolean hasRequiredScope(HttpServletRequest request, String requiredScope) {
        if (request == null || !configured(requiredScope)) {
            return false;
        }
        Object principal = request.getUserPrincipal();
        // Only a principal that can resolve scopes counts; any other principal type, or no
        // principal, is denied.
        return principal instanceof ScopeResolver resolver && resolver.doesUserHaveScope(requiredScope);
    }

    private static boolean hasRequiredRole(HttpServletRequest request, String requiredRole) {
        if (request == null || !configured(requiredRole)) {
            return false;
        }
        // The container's own role check is tried first and the principal's RolesResolver is the
        // fallback, so either source can grant the role.
        if (request.isUserInRole(requiredRole)) {
            return true;
        }
        Object principal = request.getUserPrincipal();
        return principal instanceof RolesResolver resolver && resolver.isUserInRole(requiredRole);
    }

    private final ConfigurationContext configurationContext;
    private final McpAccessMode fixedMode;
}
