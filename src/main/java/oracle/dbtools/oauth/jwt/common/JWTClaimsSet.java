/*
 * Wraps a token's JSON payload as a ClaimSet with one JWTClaim per top-level member, and derives
 * two filtered lists once, at construction. Scopes come from the "scope" claim, or "scp" when it
 * is absent, split on spaces; roles come from the payload value found through roleClaimName, and
 * only when a name is set. Both lists pass through the same filter: values on a hard-blocked list
 * are always dropped, values on an allow-list-eligible list are kept only when the caller's
 * allowed list names them, and all other values pass unchanged. Failures surface as
 * InvalidJWTClaimsException.
 */
package oracle.dbtools.oauth.jwt.common;

import jakarta.json.JsonArray;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import oracle.dbtools.auth.privileges.builtin.BuiltInPrivileges;
import oracle.dbtools.auth.privileges.builtin.BuiltInRoles;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.validation.IllegalArgumentChecker;

public class JWTClaimsSet extends ClaimSet {
    private final List<String> jwtScopeClaims;
    private final List<String> jwtRolesClaims;
    /**
     * Null means the set is not role based, in which case getRoles returns an empty list without
     * reading the payload.
     */
    private final String roleClaimName;
    private final JsonObject jsonPayload;

    public JWTClaimsSet(final List<String> allowedScopes, final JsonObject jsonPayload) throws JWTClaim.InvalidJWTClaimsException {
        // With no role claim name, the roles list is always empty. toJWTClaims runs first, so a
        // null payload raises IllegalArgumentException before any field is set.
        this(jsonPayload, null, allowedScopes, null, toJWTClaims(jsonPayload));
    }

    public JWTClaimsSet(final List<String> allowedScopes, final JsonObject jsonPayload, final String roleClaimName) throws JWTClaim.InvalidJWTClaimsException {
        this(jsonPayload, roleClaimName, allowedScopes, null, toJWTClaims(jsonPayload));
    }

    public JWTClaimsSet(final List<String> allowedScopes, final JsonObject jsonPayload, final String roleClaimName, final List<String> allowedRoles) throws JWTClaim.InvalidJWTClaimsException {
        this(jsonPayload, roleClaimName, allowedScopes, allowedRoles, toJWTClaims(jsonPayload));
    }

    private JWTClaimsSet(final JsonObject jsonPayload, final String roleClaimName, final List<String> allowedScopes, final List<String> allowedRoles, final JWTClaim... claims) throws JWTClaim.InvalidJWTClaimsException {
        super(claims);
        this.jsonPayload = jsonPayload;
        this.jwtScopeClaims = this.getScopes(allowedScopes);
        this.roleClaimName = roleClaimName;
        // Must come after the jsonPayload and roleClaimName assignments, because getRoles reads
        // both fields.
        this.jwtRolesClaims = this.getRoles(allowedRoles);
    }

    public List<String> getScopes() {
        return this.jwtScopeClaims;
    }

    public List<String> getRoles() {
        return this.jwtRolesClaims;
    }

    private List<String> getScopes(final List<String> allowedScopes) throws JWTClaim.InvalidJWTClaimsException {
        // "scope" takes precedence; "scp" is consulted only when "scope" is missing entirely.
        Optional<JWTClaim> scopeClaim = this.getJWTClaim("scope");
        if (scopeClaim.isEmpty()) {
            scopeClaim = this.getJWTClaim("scp");
        }
        if (scopeClaim.isEmpty()) {
            return new ArrayList<String>();
        }
        final String scopeClaimValue = scopeClaim.get().getStringValue();
        if (NullOrEmpty.nullOrEmpty(scopeClaimValue)) {
            return new ArrayList<String>();
        }
        // Splits on single spaces, e.g. "read write" becomes [read, write]; trailing empty strings
        // are dropped by String.split.
        final String[] scopes = scopeClaim.get().getStringValue().split(" ");
        // A value of a single space splits to zero elements, so it falls through to the empty list
        // below.
        if (scopes.length > 0) {
            return this.permissibleScopes(Arrays.asList(scopes), allowedScopes);
        }
        return new ArrayList<String>();
    }

    private List<String> getRoles(final List<String> allowedRoles) throws JWTClaim.InvalidJWTClaimsException {
        if (this.isRoleBased()) {
            final List<String> roles = new ArrayList<String>();
            try {
                // Jakarta JSON's getValue treats the name as a JSON Pointer (e.g. "/roles"); a
                // missing target or malformed pointer throws JsonException, caught below.
                final JsonValue rolesClaim = this.jsonPayload.getValue(this.roleClaimName);
                // An explicit JSON null yields an empty role list rather than an error.
                if (!JsonValue.NULL.equals(rolesClaim)) {
                    if (rolesClaim.getValueType() == JsonValue.ValueType.ARRAY) {
                        final JsonArray rolesArray = rolesClaim.asJsonArray();
                        for (final JsonValue value : rolesArray) {
                            // Non-string array entries are skipped without error, e.g. ["a", 1,
                            // true] yields only "a".
                            if (value.getValueType() == JsonValue.ValueType.STRING) {
                                roles.add(((JsonString)value).getString());
                            }
                        }
                    }
                    else {
                        // Numbers, booleans and objects are rejected; this exception is not one of
                        // the types caught below, so its own message is kept.
                        if (rolesClaim.getValueType() != JsonValue.ValueType.STRING) {
                            throw new JWTClaim.InvalidJWTClaimsException("JSON Web Token Validation Error: Unsupported Role Claim Format");
                        }
                        final String role = ((JsonString)rolesClaim).getString();
                        if (!role.isEmpty()) {
                            roles.add(role);
                        }
                    }
                }
                return this.permissibleRoles(roles, allowedRoles);
            }
            catch (final JsonException | ClassCastException exception) {
                // The rethrown type is the one JWTBaseParser.parse catches to refresh key state
                // and retry.
                throw new JWTClaim.InvalidJWTClaimsException("JSON Web Token Validation Error: Unsupported Role Claim Format / Missing Role Claim");
            }
        }
        return new ArrayList<String>();
    }

    /**
     * Order and duplicates are kept; an empty input returns the same list instance.
     */
    private List<String> permissibleScopes(final List<String> scopes, final List<String> allowedScopes) {
        if (scopes.isEmpty()) {
            return scopes;
        }
        final List<String> modifiedScopeList = new ArrayList<String>();
        for (final String scope : scopes) {
            if (this.isHardBlockedScope(scope)) {
                continue;
            }
            // For example, "oracle.soda.privilege.developer" is kept only if allowedScopes
            // contains it; with a null allowedScopes every eligible scope is dropped.
            if (this.isAllowListEligibleScope(scope) && !this.isExplicitlyAllowed(scope, allowedScopes)) {
                continue;
            }
            modifiedScopeList.add(scope);
        }
        return modifiedScopeList;
    }

    private List<String> permissibleRoles(final List<String> roles, final List<String> allowedRoles) {
        if (roles.isEmpty()) {
            return roles;
        }
        final List<String> modifiedRoleList = new ArrayList<String>();
        for (final String role : roles) {
            if (this.isHardBlockedRole(role)) {
                continue;
            }
            // Same rule as for scopes: "SQL Developer" survives only when allowedRoles lists it
            // exactly.
            if (this.isAllowListEligibleRole(role) && !this.isExplicitlyAllowed(role, allowedRoles)) {
                continue;
            }
            modifiedRoleList.add(role);
        }
        return modifiedRoleList;
    }

    private boolean isHardBlockedScope(final String scope) {
        // Besides exact matches, any scope with these prefixes is blocked, e.g.
        // "oracle.dbtools.sdw.x"; the db-api prefix has no trailing dot, so
        // "oracle.dbtools.ords.db-apiX" is blocked too.
        return JWTClaimsSet.HARD_BLOCKED_SCOPES.contains(scope) || scope.startsWith("oracle.dbtools.ords.db-api") || scope.startsWith("oracle.dbtools.sdw.");
    }

    private boolean isAllowListEligibleScope(final String scope) {
        return JWTClaimsSet.ALLOW_LIST_ELIGIBLE_SCOPES.contains(scope);
    }

    private boolean isHardBlockedRole(final String role) {
        return JWTClaimsSet.HARD_BLOCKED_ROLES.contains(role);
    }

    private boolean isAllowListEligibleRole(final String role) {
        return JWTClaimsSet.ALLOW_LIST_ELIGIBLE_ROLES.contains(role);
    }

    private boolean isExplicitlyAllowed(final String builtInValue, final List<String> allowedValues) {
        // Matching is exact and case-sensitive via equals; a null list explicitly allows nothing.
        return allowedValues != null && allowedValues.contains(builtInValue);
    }

    private static JWTClaim[] toJWTClaims(final JsonObject jsonPayload) {
        IllegalArgumentChecker.ifNullThrowIAE(jsonPayload);
        final List<JWTClaim> jwtClaims = new ArrayList<JWTClaim>();
        // Only top-level members become claims; nested objects stay as single JSON values.
        for (final String key : jsonPayload.keySet()) {
            jwtClaims.add(new JWTClaim(key, jsonPayload.get(key)));
        }
        return jwtClaims.toArray(new JWTClaim[0]);
    }

    public boolean isRoleBased() {
        // An empty name still counts as role based; as a JSON Pointer "" selects the whole payload
        // object, which then fails as an unsupported role claim format.
        return Objects.nonNull(this.roleClaimName);
    }

    /**
     * Scopes that are kept only when explicitly allowed by the caller or the profile.
     */
    private static final List<String> ALLOW_LIST_ELIGIBLE_SCOPES = Immutables.lists().list(BuiltInPrivileges.RESOURCE_MODULES, BuiltInPrivileges.VEC_DB, BuiltInPrivileges.AI_USER, BuiltInPrivileges.AI_ADMIN, "oracle.soda.privilege.developer");
    /**
     * Scopes always removed by exact match, whatever the allowed list says.
     */
    private static final List<String> HARD_BLOCKED_SCOPES = Immutables.lists().list(BuiltInPrivileges.AUTHENTICATED, BuiltInPrivileges.CONFIGURATIONS, BuiltInPrivileges.CONSOLE_ADMIN, BuiltInPrivileges.CONSOLE_OPERATOR, BuiltInPrivileges.CONSOLE_MONITOR, "oracle.dbtools.oauth.admin.approvals", "oracle.dbtools.oauth.admin", "oracle.dbtools.oauth.admin.clients", "oracle.dbtools.oauth.client.application", "oracle.dbtools.oauth.bearer.owner", "oracle.dbtools.oauth.approvals", "oracle.dbtools.oauth.clients", "oracle.dbtools.oauth.oadmin", "oracle.dbtools.ords.instanceapi.SysAdminPriv", "oracle.dbtools.baas.user", "oracle.dbtools.sqldev", "oracle.dbtools.conf.rest.ConfigurationPrivilege");
    /**
     * Roles that are kept only when explicitly allowed.
     */
    private static final List<String> ALLOW_LIST_ELIGIBLE_ROLES = Immutables.lists().list("SQL Developer", "SODA Developer", BuiltInRoles.VEC_DB, BuiltInRoles.AI_USER, BuiltInRoles.AI_ADMIN);
    /**
     * Roles always removed, matched exactly and case-sensitively.
     */
    private static final List<String> HARD_BLOCKED_ROLES = Immutables.lists().list("System Administrator", "OAuth Client Developer", "OAuth2 Admin", "OAuth2 Client Application", "RESTful Services", "Schema Administrator", "SQL Administrator", "Console Admin", "Console Operator", "Console Monitor", "OSAdmin", "OAuth2 Client Developer", "Listener Administrator", "oracle.dbtools.autorest.any.schema");
    private static final String ORDS_DB_API_SCOPE_PREFIX = "oracle.dbtools.ords.db-api";
    private static final String SDW_SCOPE_PREFIX = "oracle.dbtools.sdw.";
    private static final String SODA_DEVELOPER_PRIVILEGE = "oracle.soda.privilege.developer";
}
