/*
 * Holds one user's approval record for one client: a status, the approval and client database ids,
 * and the PKCE challenge fields and pending id, which are set afterwards through setters. Both
 * constructors leave codeChallenge, codeChallengeMethod and pendingId null, and the three-argument
 * one also leaves clientDbId null.
 */
package oracle.dbtools.oauth;

import java.math.BigDecimal;

/**
 * Representation of an approval, or lack thereof, for access to a client.
 */
class OAuthApproval {
	/**
	 * A null status means no approval exists yet; OAuthApprovalRequest.doGet then creates a new
	 * PENDING approval instead of switching on it.
	 */
	OAuthProviderImpl.Status status;
	BigDecimal approvalId;
	String user;
	BigDecimal clientDbId;
	String codeChallenge;
	String codeChallengeMethod;
	BigDecimal pendingId;

	public OAuthApproval(OAuthProviderImpl.Status approvalStatus, BigDecimal id, String user) {
		this(approvalStatus, id, user, null);
	}

	public OAuthApproval(OAuthProviderImpl.Status approvalStatus, BigDecimal id, String user, BigDecimal clientDbId) {
		this.status = approvalStatus;
		this.approvalId = id;
		this.user = user;
		this.clientDbId = clientDbId;
	}

	public OAuthProviderImpl.Status getStatus() {
		return status;
	}

	public BigDecimal getId() {
		return approvalId;
	}

	public String getUsername() {
		return user;
	}

	public BigDecimal getPendingId() {
		return pendingId;
	}

	public BigDecimal getClientDbId() {
		return clientDbId;
	}

	public String getCodeChallenge() {
		return codeChallenge;
	}

	public String getCodeChallengeMethod() {
		return codeChallengeMethod;
	}

	public void setPendingId(BigDecimal pendingId) {
		this.pendingId = pendingId;
	}

	public void setClientDbId(BigDecimal clientDbId) {
		this.clientDbId = clientDbId;
	}

	public void setCodeChallenge(String codeChallenge) {
		this.codeChallenge = codeChallenge;
	}

	public void setCodeChallengeMethod(String codeChallengeMethod) {
		this.codeChallengeMethod = codeChallengeMethod;
	}
}
