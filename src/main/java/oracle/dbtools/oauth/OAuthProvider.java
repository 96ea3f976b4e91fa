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
     * @param state
     *            the client's state
     * @param user
     * @return the identifier of the pending approval
     */
    public BigDecimal checkForExistingPendingApproval(final String state, String user);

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
     * @param state
     *            the client's state
     * @param user
     *            database user
     * @param client
     *            client identity
     * @param status
     *            approve or deny a request
     * @param codeChallenge
     * @param codeChallengeMethod
     * @return the approval
     */
    public OAuthApproval createApproval(String state, String user, OAuthClient client,
                                        OAuthProviderImpl.Status status, String codeChallenge, String codeChallengeMethod);

    /**
     * Retrieves an OAuthClient from a string representation
     * 
     * @param clientIdentifier
     *            the client's identifier
     * @param request
     * @return OAuthClient who is making the request
     */
    public OAuthClient getClientFromIdentifier(String clientIdentifier, HttpServletRequest request);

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
     * @param redirectUri
     * @return sessionId represents a reference to the session
     */
    public BigDecimal createUserSession(OAuthApproval approval, AccessTokens tokens,
                                        RoleBasedPrincipal principal, OAuthClient client, String redirectUri);

    /**
     * generates a new DiagnosticBearerToken
     * 
     * @param bearerToken
     * @param sessionId
     * @param clientId
     * @param grantType
     * @param expiresInSeconds
     */
    public String diagnosticBearerToken(String bearerToken, BigDecimal sessionId, String clientId,
                                        String grantType, long expiresInSeconds);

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
     * @param state
     * @param user
     * @param approvalId
     * @param codeChallenge
     * @param codeChallengeMethod
     */
    public BigDecimal createPendingApproval( String state, String user, BigDecimal approvalId,
            String codeChallenge, String codeChallengeMethod);

    
    /**
     * Verifies that an OAuth client is valid
     * @param responseType
     * @param clientId
     */
    public OAuthClient verifyAndGetClient(String responseType, String clientId);
    
    
    /**
     * Retrieves an OAuth Client from an approval id associated with the pending
     * @param pendingId
     * @param user
     */
    public OAuthClient getClientFromPending(BigDecimal pendingId, String user);
    
    
    /**
     * Updates a pending approval
     * @param client
     * @param pendingId
     * @param user
     * @param newStatus
     * @param expectedStatus
     */
    public OAuthApproval updatePendingApproval(OAuthClient client, BigDecimal pendingId, String user, OAuthProviderImpl.Status newStatus, OAuthProviderImpl.Status expectedStatus);
    
    
	/**
	 * Authenticate the OAuth Client.
	 *
	 * @param clientId
	 * @param clientSecret
	 */
	public AuthenticationResult authenticateClient(String clientId, TextSecret clientSecret);
	
	/**
	 * Perform the global or session revoke
	 * @param tokenRequest
	 * @param tokenToInvalidate
	 * @param tokenHint
	 * @param revokePolicy
	 */
	void revokeToken(OAuthTokenResetEndpoint.TokenRequest tokenRequest, String tokenToInvalidate, OAuthTokenResetEndpoint.TokenHint tokenHint, OAuthTokenResetEndpoint.RevokePolicy revokePolicy);
	
}
