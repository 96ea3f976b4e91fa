package oracle.dbtools.oauth;

import java.math.BigDecimal;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * Provides basic support to create/verify sessions, approvals, and pending approvals
 * 
 * A session represents an access token issued with some lifetime, when a session expires, the
 * resources for that client are no longer accessible and requires another grant_type request. An
 * approval represents a client-user approval promise, this promise may encompass multiple sessions.
 * When an approval is revoked, and an access token with respect to that approval is used, the
 * action will be denied. A pending approval is an optional security check where a user-client
 * request must be 'approved' via a Web GUI before an approval is created. Approvals may be created
 * without the security check where access to resources is immediate and a redirect URI is not
 * provided. Multiple sessions can be mapped to a single approval. A single session always has a
 * single approval from which the permissions and client identity are derived.
 */
public abstract interface OAuthProvider
{
	
    /**
     * Verifies that ORDS is available.
     */
    public void checkORDSAvailable() ;
    
    
    /**
     * Reports availability without throwing, unlike checkORDSAvailable.
     */
    public boolean isORDSAvailable();

    /**
     * Checks if a pending approval exists, and returns the identifier if it exists.
     * 
     * @param clientApprovalToken
     *            client's approval token
     * @param ords_autoapprove
     * @return the identifier of the pending approval
     */
    public BigDecimal checkForExistingPendingApproval(final String clientApprovalToken, String ords_autoapprove);

    /**
     * Checks if a valid approval exists based on the client and the user
     * 
     * @param userName
     *            database user
     * @param client
     *            client identity
     * @return the existing approval, or null if a new approval must be created
     */
    public OAuthApproval checkForExistingApproval(String userName, OAuthClient client);

    /**
     * Creates a new approval between a client and a user
     * 
     * @param userName
     *            database user
     * @param oauthAuthorizationToken
     * @param client
     *            client identity
     * @param approval
     *            approve or deny a request
     * @param scope
     *            defines access to resources
     * @param realm
     * @return the approval
     */
    public OAuthApproval createApproval(String userName, String oauthAuthorizationToken, OAuthClient client,
                                        OAuthProviderImpl.Status approval, String scope, String realm);

    /**
     * Retrieves an OAuthClient from a string representation
     * 
     * @param jwt_assertion
     *            JWT token request
     * @param request
     * @return OAuthClient who is making the request
     */
    public OAuthClient getClientFromIdentifier(String jwt_assertion, HttpServletRequest request);

    /**
     * Finds a session and approval based upon an access token
     * 
     * @param accessToken
     *            configured access token by the consumer
     * @param tokenType
     * @return session and approval pairing
     */
    public Pair<Session, OAuthApproval> sessionAndApprovalByToken(String accessToken,
                                                                  AccessTokens.TokenType tokenType);

    /**
     * Inserts a user session based upon an approval.
     * 
     * @param approval
     *            existing approval
     * @param tokens
     * @param principal
     * @param client
     * @param userName
     * @return sessionId represents a reference to the session
     */
    public BigDecimal createUserSession(OAuthApproval approval, AccessTokens tokens,
                                        RoleBasedPrincipal principal, OAuthClient client, String userName);

    /**
     * generates a new DiagnosticBearerToken
     * 
     * @param clientId
     * @param sessionId
     * @param dbPrincipal
     * @param userName
     * @param yyy2xxxx2dbkey
     */
    public String diagnosticBearerToken(String clientId, BigDecimal sessionId, String dbPrincipal,
                                        String userName, long yyy2xxxx2dbkey);

    /**
     * Sets the necessary user/bearer token, creates sessions accordingly
     * 
     * @param request
     * @param approval
     * @param client
     * @param principal
     */
    public void setBearerTokenAndRedirect(HttpServletRequest request, OAuthApproval approval,
                                          OAuthClient client, RoleBasedPrincipal principal);

    /**
     * Gets the principal granted by an access token
     * 
     * @param accessToken
     * @return the principal, or null if the token is not valid
     * @throws OAuthException
     */
    public RoleBasedPrincipal accessGranted(String accessToken);

    /**
     * Deletes all sessions with respect to a user id
     * 
     * @param id
     */
    public void deleteUserSession(BigDecimal id);

    /**
     * Deletes a session based on a session id
     * 
     * @param sessionId
     */
    public void deleteSingleSession(BigDecimal sessionId);
    
    /**
     * Create a new pending approval
     * @param interoperbleClientToken
     * @param rolePrincipal
     * @param userId
     * @param suppliedUsernameAuth
     * @param regexAllRoles
     */
    public BigDecimal createPendingApproval( String interoperbleClientToken, String rolePrincipal, BigDecimal userId,
            String suppliedUsernameAuth, String regexAllRoles);

    
    /**
     * Verifies that an OAuth client is valid
     * @param clientId
     * @param clientSecret
     */
    public OAuthClient verifyAndGetClient(String clientId, String clientSecret);
    
    
    /**
     * Retrieves an OAuth Client from an approval id associated with the pending
     * @param approvalId
     * @param clientId
     */
    public OAuthClient getClientFromPending(BigDecimal approvalId, String clientId);
    
    
    /**
     * Updates a pending approval
     * @param client
     * @param approvalId
     * @param clientState
     * @param approveExpectedStatus
     * @param nextStatus
     */
    public OAuthApproval updatePendingApproval(OAuthClient client, BigDecimal approvalId, String clientState, OAuthProviderImpl.Status approveExpectedStatus, OAuthProviderImpl.Status nextStatus);
    
    
	/**
	 * Authenticate the OAuth Client.
	 *
	 * @param _user
	 * @param user_password
	 */
	public AuthenticationResult authenticateClient(String _user, TextSecret user_password);
	
	/**
	 * Perform the global or session revoke
	 * @param revokeType
	 * @param realm
	 * @param token_type_hint
	 * @param alternateRevokeStrategy
	 */
	void revokeToken(OAuthTokenResetEndpoint.TokenRequest revokeType, String realm, OAuthTokenResetEndpoint.TokenHint token_type_hint, OAuthTokenResetEndpoint.RevokePolicy alternateRevokeStrategy);
	
}
