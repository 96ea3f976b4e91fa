package oracle.dbtools.oauth;

import jakarta.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.HasPrivileges;
import oracle.dbtools.plugin.api.security.PrivilegeSet;
import oracle.dbtools.plugin.api.security.PrivilegeSets;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

/**
 * The privileges the OAuth endpoints require: any signed-in user may approve a client's access to
 * their own data (the authorization endpoint), an authenticated client application may revoke its
 * tokens, and the holder of a bearer token may revoke that token.
 */
@Provides
@ApplicationScoped
public class OAuthBuiltInPrivilegesProvider implements HasPrivileges {
    private final PrivilegeSet privilegeSet;

    @Inject
    OAuthBuiltInPrivilegesProvider(final PrivilegeSets privilegeSets) {
        // APPROVALS and BEARER_OWNER list no role. The client application privilege requires the
        // OAuth2 Client Application role.
        privilegeSet = privilegeSets.builder()
                .add(APPROVALS, new String[] {})
                .add(OAuthTokenEndpoint.CLIENT_APP_PRIVILEGE, new String[] { CLIENT_APPLICATION_ROLE })
                .add(BEARER_OWNER, new String[] {})
                .build();
    }

    @Override
    public Privilege privilege(final String name) {
        return privilegeSet.privilege(name);
    }

    private static final String APPROVALS = "oracle.dbtools.oauth.admin.approvals";
    private static final String BEARER_OWNER = "oracle.dbtools.oauth.bearer.owner";
    private static final String CLIENT_APPLICATION_ROLE = "OAuth2 Client Application";
}
