/*
 * Backs the OAuth server with the ORDS metadata schema over one injected JDBC connection. It
 * checks that the metadata is available, authenticates clients, resolves bearer tokens through a
 * per-schema principals cache, loads client records with their scopes, records approvals and
 * pending approvals, creates and deletes sessions, revokes tokens and builds the redirect back to
 * the client. Each database step is a PL/SQL call into ORDS_METADATA.OAUTH or a query on an
 * ords_metadata view. Several nullable Boolean fields record, per instance, whether newer
 * procedure signatures or columns exist, and later calls use them to pick an older signature,
 * return nulls or fail fast. Completing an authorization runs setBearerTokenAndRedirect, which
 * checks the redirect scheme, builds tokens, stores a session with roles narrowed to the client's
 * scopes, and ends by throwing a RedirectException that carries the client URL.
 */
package oracle.dbtools.oauth;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URI;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.principal.PartyType;
import oracle.dbtools.common.jdbc.ClobReader;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Forms;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.Readers;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.principals.cache.PrincipalsCache;
import oracle.dbtools.rest.principals.cache.PrincipalsCacheException;
import oracle.dbtools.rest.resource.cache.SchemaCaches;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;

/**
 * Database implementations for OAuth
 */
@Provides
public class OAuthProviderImpl implements OAuthProvider {
	
	/**
	 * Builds the token set for a completed authorization: access token only when the client's
	 * response type is TOKEN, an authorization code otherwise.
	 */
	private final AccessTokensFactory accessTokensFactory;
	/**
	 * When false, verifyAndGetClient rejects response_type token, and getClientFromPending rejects
	 * pending approvals whose client response type is TOKEN.
	 */
	private final boolean implicitGrantEnabled;
	/**
	 * Shared by every statement in this class and also handed to the principals cache; session
	 * creation and deletion commit on it, and so does createApproval when the client has scopes.
	 */
	private final Connection conn;
	private final Log LOG;
	/**
	 * Builds and modifies RoleBasedPrincipal instances, and turns a principal into the roles
	 * string that is stored with a session.
	 */
	private final RoleBasedPrincipals principals;
	/**
	 * Resolved once in the constructor for the injected schema; it maps raw bearer tokens to
	 * principals and drops entries when tokens are revoked.
	 */
	private final PrincipalsCache principalsCache;
	/**
	 * Supplies the pool identifier that diagnosticBearerToken embeds in issued access tokens.
	 */
	private final URLMappingTargetIdentifier schema;
	/**
	 * Factory for the Scope values that setClientScopes builds from privilege rows.
	 */
	private final Scopes scopes;

	/**
	 * Capability flags with three states: null until probed, TRUE once the newer column or
	 * signature worked, FALSE once a missing-feature error was seen. This one records whether
	 * user_ords_clients rows carry TOKEN_ENDPOINT_AUTH_METHOD, probed from the first client result
	 * set read.
	 */
	private Boolean clientTokenEndpointAuthMethodSupported;
	/**
	 * Whether code_challenge columns can be selected from user_ords_pending_approvals; when FALSE,
	 * loadPendingApprovalPkce returns a pair of nulls without querying.
	 */
	private Boolean pendingApprovalPkceSupported;
	/**
	 * Whether pending-approval rows carry TOKEN_ENDPOINT_AUTH_METHOD; when FALSE, those clients
	 * default to CLIENT_SECRET_BASIC.
	 */
	private Boolean pendingApprovalTokenEndpointAuthMethodSupported;
	/**
	 * Whether CREATE_SESSION accepts p_redirect_uri; when FALSE, sessions without PKCE go straight
	 * to the legacy signature.
	 */
	private Boolean createSessionRedirectUriSupported;
	/**
	 * Whether CREATE_PENDING_APPROVAL accepts the code challenge parameters; when FALSE, a pending
	 * approval with PKCE fields fails at once with a server error.
	 */
	private Boolean createPendingApprovalPkceSupported;
	/**
	 * Whether CREATE_SESSION accepts the code challenge parameters; when FALSE, creating a session
	 * for a PKCE approval fails at once.
	 */
	private Boolean createSessionPkceSupported;
	/**
	 * Whether SESSION_PKCE can be called; when FALSE, loadSessionPkce returns a pair of nulls.
	 */
	private Boolean sessionPkceSupported;
	/**
	 * Whether SESSION_REDIRECT_URI can be called; when FALSE, sessionRedirectUri returns null
	 * without a database call.
	 */
	private Boolean sessionRedirectUriSupported;
	
	/**
	 * Resolves the principals cache once, from the schema cache of the injected schema, so every
	 * token lookup and invalidation made by this instance goes to that one cache.
	 */
	@Inject
	public OAuthProviderImpl(@Named("ords") Connection conn, Log log, RoleBasedPrincipals principals, Scopes scopes, AccessTokensFactory accessTokensFactory, @Named("security.oauth.implicitGrantEnabled") boolean implicitGrantEnabled, 
			SchemaCaches schemas, URLMappingTargetIdentifier schema) {
		this.conn = conn;
		this.LOG = log;
		this.principals = principals;
		this.principalsCache = schemas.schemaCache(schema).principals();
		this.schema=schema;
		this.scopes=scopes;
		this.accessTokensFactory = accessTokensFactory;
		this.implicitGrantEnabled = implicitGrantEnabled;
	}

	/**
	 * Reads the status from ords_metadata.ords_status and looks only at the first row. SQL errors
	 * 904 and 942 are taken as older metadata and count as available. Any other SQL error is
	 * converted by JDBCServletResponseExceptions and thrown rather than reported as unavailable.
	 */
	@Override
	public boolean isORDSAvailable() {
	  boolean isAvailable = false;
	  try (PreparedStatement stmt = conn.prepareStatement("select status from ords_metadata.ords_status")) {
		  try (ResultSet rs = stmt.executeQuery()) {
			boolean hasNext = rs.next();
			
			if (hasNext) {
		    String rawStatus = rs.getString("status");
		    // Only the four in-progress states mark the service unavailable. The error states
		    // count as available. Without a status row the service counts as unavailable.
		    isAvailable = !ORDSStatus.INSTALLING.name().equals(rawStatus) && !ORDSStatus.UPGRADING.name().equals(rawStatus) && !ORDSStatus.VALIDATING.name().equals(rawStatus) && !ORDSStatus.UNINSTALLING.name().equals(rawStatus);
			}
		  }
	  }
	  catch (SQLException e) {
		int sqlErrorCode = e.getErrorCode();
		// ORA-00904 invalid identifier, ORA-00942 table or view does not exist
		if (sqlErrorCode == 904 || sqlErrorCode == 942) {
			this.LOG.finest("[OAuth] Potential mismatch of ORDS version: status column or ORDS_STATUS view missing.");
			// Assume ORDS is available in case the status column is missing, this is a mismatch of ORDS versions
			isAvailable=true;
		}
		else {
			LOG.finest("[OAuth] Unexpected error determining if ORDS is available for OAuth operations.");
			throw JDBCServletResponseExceptions.handle(e);
		}
	  }
	  return isAvailable;
	}

	/**
	 * Turns an unavailable result from isORDSAvailable into a service-unavailable OAuthException,
	 * so callers such as authenticateClient stop instead of going on to query the metadata.
	 */
	@Override
	public void checkORDSAvailable() {
		if(!isORDSAvailable()) {
			throw OAuthException.serviceUnavailable();
		}
	}
	
	/**
	 * A null or empty client id or secret returns invalid before any availability check or
	 * database call. Otherwise verify_client returns a ref cursor of role rows. A null cursor
	 * means the credentials were rejected. An empty cursor still yields a valid principal that
	 * holds only the fixed client-application role.
	 */
	@Override
	public AuthenticationResult authenticateClient(String clientId, TextSecret clientSecret) {
		if(NullOrEmpty.nullOrEmpty(clientId) || SecretsUtil.isNullOrEmpty(clientSecret)) {
			return AuthenticationResult.invalid();
		}
		checkORDSAvailable();

		try (CallableStatement stmt = conn.prepareCall("begin ? := ORDS_METADATA.oauth.verify_client(p_client_identifier => ?, p_client_secret => ?); end;");) {

			stmt.registerOutParameter(1, OracleTypes.CURSOR);
			stmt.setString(2, clientId);
			// The secret is decrypted only here, at bind time; the TextSecret itself is what
			// travels through the rest of the code.
			stmt.setString(3, SecretsUtil.decryptSecret(clientSecret));
			stmt.execute();
			// The ref cursor is read through the Oracle-specific getCursor, so the statement must
			// be an OracleCallableStatement. The try block closes the cursor.
			try (ResultSet rs = ((OracleCallableStatement) stmt).getCursor(1);) {
				if (rs==null) {
				    return AuthenticationResult.invalid();
				}
				List<String> roles = new ArrayList<String>();
				while (rs.next()) {
					roles.add(rs.getString("name"));
				}

				// Example: a cursor with rows "app_reader" and "app_writer" for client id abc
				// gives a CLIENT_APPLICATION principal named abc with roles app_reader, app_writer
				// and "OAuth2 Client Application".
				RoleBasedPrincipal clientPrincipal = (RoleBasedPrincipal)principals.builder(clientId)
						.partyType(PartyType.CLIENT_APPLICATION)
						.add(roles)
						.add("OAuth2 Client Application")
						.build();

				return AuthenticationResult.valid(clientPrincipal);
			}
		} catch (SQLException e) {
			throw OAuthException.serverError(e);
		}
	}

	/**
	 * Returns null when stripping the diagnostic handle leaves no token; otherwise it asks the
	 * principals cache for the principal bound to the raw token.
	 */
	@Override
	public RoleBasedPrincipal accessGranted(String bearerToken) {
		// An issued access token may carry a diagnostic handle added by diagnosticBearerToken; the
		// cache is keyed on the token without it.
		String rawBearerToken = rawBearerToken(bearerToken);
		if(rawBearerToken != null) {
			try {
				return principalsCache.getPrincipal(conn, principals, rawBearerToken);
			} catch (SQLException e) {
				throw OAuthException.serverError(e);
			} catch (Exception e) {
				// The cache wraps its failures, so the cause is inspected. An invalid-client cause
				// becomes invalidClient(true) and a service-unavailable cause becomes
				// serviceUnavailable. Anything else, including a PrincipalsCacheException with
				// neither flag, falls through to a server error.
				if (e.getCause() instanceof PrincipalsCacheException) {
					PrincipalsCacheException error = (PrincipalsCacheException) e.getCause();
					if (error.isInvalidClient()) {
						throw OAuthException.invalidClient(true);
					} else if (error.isServiceUnavailable()) {
						throw OAuthException.serviceUnavailable();
					}
				}

				throw OAuthException.serverError(e);
			}
		}
		return null;
	}

	/**
	 * Looks up the first approval row for this user and the client's database id. It always
	 * returns an OAuthApproval: with no row, or with an unrecognized status string, the status is
	 * null, and with no row the id is null too.
	 */
	@Override
	public OAuthApproval checkForExistingApproval(String user, OAuthClient dbClient) {
		Status approvalStatus = null;
		BigDecimal approvalId = null;

		try (PreparedStatement stmt = conn.prepareStatement("select * from ords_metadata.user_ords_approvals where user_name = ? and icon_id = ?")) {
		  stmt.setString(1, user);
		  stmt.setBigDecimal(2, dbClient.dbId);

		  try (ResultSet rs = stmt.executeQuery()) {
		    boolean hasNext = rs.next();

		    if (hasNext) {
		      String rawStatus = rs.getString("status");
		      approvalId = rs.getBigDecimal("approval_id");
		     
		      // For a positive approval id and any flow except CLIENT_CRED, the approval's
		      // privileges are rechecked, and a failed check throws invalid grant. This happens
		      // before the status is mapped, so a denied approval whose privileges lapsed also
		      // ends in invalid grant.
		      if(approvalId != null && approvalId.compareTo(BigDecimal.ZERO) > 0 && !AuthFlow.CLIENT_CRED.equals(dbClient.authFlow)) {
		    	  removeInvalidApproval(approvalId, ApprovalType.REGULAR);
		      }
		      
		      // Status strings are matched exactly against the enum names; for example, a
		      // lowercase "approved" leaves the status null.
		      if (Status.APPROVED.name().equals(rawStatus)) {
		        approvalStatus = Status.APPROVED;
		      }
		      else if (Status.DENIED.name().equals(rawStatus)) {
		        approvalStatus = Status.DENIED;
		      }
		      else if (Status.PENDING.name().equals(rawStatus)) {
		        approvalStatus = Status.PENDING;
		      }
		    }
		  }
		}
		catch (SQLException e) {
		  throw JDBCServletResponseExceptions.handle(e);
		}

		return new OAuthApproval(approvalStatus, approvalId, user, dbClient.dbId);
	}

	/**
	 * Finds the first pending approval that matches the state value and was created by this user.
	 * It returns null when there is none; otherwise it rechecks the pending approval's privileges
	 * and returns its id.
	 */
	@Override
	public BigDecimal checkForExistingPendingApproval(String state, String user) {
		BigDecimal pendingId=null;
		try {
			try (PreparedStatement stmt = conn.prepareStatement("select * from ords_metadata.user_ords_pending_approvals where state = ? and pending_created_by = ?")) {
				stmt.setString(1, state);
				stmt.setString(2, user);

			    try (ResultSet rs = stmt.executeQuery()) {
				    boolean hasNext = rs.next();
				    
				    if (hasNext) {
				    	 pendingId = rs.getBigDecimal("pending_id");
				    	
				    	 // Ids below 1, such as 0 or a negative sentinel, count as no pending
				    	 // approval and skip the privilege check.
				    	 if(pendingId.compareTo(BigDecimal.ONE) < 0) {
				    		 pendingId = null;
						 }
				    	 
				    	 // no pending_id found remove if required
					     if (pendingId != null) {
					    	 removeInvalidApproval(pendingId, ApprovalType.PENDING);
					     }    
				    }
			  }
			}
		} catch (SQLException e) {
			throw OAuthException.serverError(e);
		}
		return pendingId;
	}

	/**
	 * Runs in three steps: CREATE_APPROVAL returns the approval id; a pending approval is added
	 * when a state is given; then one anonymous block records one approval privilege per client
	 * scope. Both ids start at the -1 sentinel, and a pending id is put on the result only if it
	 * ended up positive.
	 */
	@Override
	public OAuthApproval createApproval(String state, String user, OAuthClient client, Status status, String codeChallenge, String codeChallengeMethod) {
		
		BigDecimal approvalId = BigDecimal.valueOf(-1);
		BigDecimal pendingId = BigDecimal.valueOf(-1);
		
		// Create the approval
		try (CallableStatement approvalCall = conn.prepareCall("begin :return_value := ORDS_METADATA.OAUTH.CREATE_APPROVAL(:tenant, :status, :client_db_id); end;");) {
			
			// The colon placeholders are bound by position: 1 is the returned id, 2 the user, 3
			// the status name and 4 the client's database id.
			approvalCall.registerOutParameter(1, OracleTypes.NUMBER);
			approvalCall.setString(2, user);
			approvalCall.setString(3, status.name());
			approvalCall.setBigDecimal(4, client.dbId);
	
			approvalCall.execute();
				approvalId = approvalCall.getBigDecimal(1);
				
				// Pending
				if(state != null) {
					// Can still return -1 here even though the state is non-null, when the insert
					// hits a constraint violation.
					pendingId = createPendingApproval(state, user, approvalId, codeChallenge, codeChallengeMethod);
				}
				
				StringBuilder statement = new StringBuilder("");
				// iterate over scopes
				if (!client.scopes.isEmpty()) {
					// One anonymous block is built with one call per scope, so all privileges go
					// in a single round trip. Example: with two scopes the block holds two calls
					// and six placeholders, bound in order as user, approvalId, scope1 id, user,
					// approvalId, scope2 id.
					statement.append("begin \n");
					for (int i = 0; i < client.scopes.size(); i++) {
						statement.append("ORDS_METADATA.OAUTH.CREATE_APPROVAL_PRIVILEGE(p_editing_user => ?, p_approval_id => ?, p_privilege_id => ?); \n");
					}
					statement.append("end; \n");
					
					try(CallableStatement scopesCall = conn.prepareCall(statement.toString());) {
						int paramCount = 1;
						// The set's iteration order must match the placeholder order; it does,
						// because each pass of this loop binds exactly three consecutive indexes,
						// whatever order the set yields.
						for (Scope scope : client.scopes) {
							scopesCall.setString(paramCount++, user);
							scopesCall.setBigDecimal(paramCount++, approvalId);
							scopesCall.setBigDecimal(paramCount++, scope.id());
						}
						scopesCall.execute();
						// The commit sits inside the scopes branch. When the client has scopes,
						// the approval, pending approval and privileges are committed together;
						// with no scopes, this method does not commit.
						conn.commit();
					}
				}
		} catch (SQLException e) {
		  throw OAuthException.serverError(e);
		}
	
		OAuthApproval approval = new OAuthApproval(status, approvalId, user, client.dbId);
		approval.setCodeChallenge(codeChallenge);
		approval.setCodeChallengeMethod(codeChallengeMethod);
		// Stays -1 when no state was passed or the pending insert was rejected, so the returned
		// approval then carries no pending id.
		if(pendingId.compareTo(BigDecimal.ZERO) > 0) {
			approval.setPendingId(pendingId);
		}
		return approval;
	}

	/**
	 * Returns -1 when the state is null. With PKCE fields it uses the longer
	 * CREATE_PENDING_APPROVAL signature and marks it supported once a call succeeds. A known or
	 * newly detected missing signature throws a server error with no fallback. A constraint
	 * violation returns -1. Any other SQL error becomes a server error. This method does not
	 * commit.
	 */
	@Override
	public BigDecimal createPendingApproval(String state, String user, BigDecimal approvalId, String codeChallenge, String codeChallengeMethod) {
		BigDecimal pendingId;
			pendingId = BigDecimal.valueOf(-1);
			// Pending
		if (state != null) {
			// When createPendingApprovalPkceSupported is FALSE, a PKCE request is refused before
			// any database call.
			boolean hasPkce = Pkce.hasChallengeFields(codeChallenge, codeChallengeMethod);
			if (hasPkce && Boolean.FALSE.equals(createPendingApprovalPkceSupported)) {
				throw createPkceUnavailableError("CREATE_PENDING_APPROVAL PKCE support is unavailable");
			}
			// The two statements differ only in the two challenge parameters, so indexes 1 to 4
			// are bound the same way in both branches.
			String pendingPl = hasPkce
					? "begin ? := ORDS_METADATA.OAUTH.CREATE_PENDING_APPROVAL(p_state => ?, p_editing_user => ?, p_approval_id => ?, p_code_challenge => ?, p_code_challenge_method => ?); end;"
					: "begin ? := ORDS_METADATA.OAUTH.CREATE_PENDING_APPROVAL(p_state => ?, p_editing_user => ?, p_approval_id => ?); end;";

			try (CallableStatement call = conn.prepareCall(pendingPl)) {
				call.registerOutParameter(1, OracleTypes.NUMBER);
				call.setString(2, state);
				call.setString(3, user);
				call.setBigDecimal(4, approvalId);
				if (hasPkce) {
					call.setString(5, codeChallenge);
					call.setString(6, codeChallengeMethod);
				}

				call.execute();
				if (hasPkce) {
					createPendingApprovalPkceSupported = Boolean.TRUE;
				}
				pendingId = call.getBigDecimal(1);
			} catch (SQLException e) {
				// The signature check runs before the constraint check and is broad: error codes
				// 6550, 904 and 942, the fixed markers, or any message naming
				// CREATE_PENDING_APPROVAL or the challenge parameters all mark PKCE as unsupported
				// for this instance.
				if (hasPkce && isCreatePendingApprovalPkceSignatureUnavailable(e)) {
					createPendingApprovalPkceSupported = Boolean.FALSE;
					throw createPkceUnavailableError("CREATE_PENDING_APPROVAL PKCE support is unavailable");
				}
				// A constraint violation is not an error here: the -1 sentinel is returned, and
				// createApproval then leaves the approval without a pending id.
				if (e instanceof SQLIntegrityConstraintViolationException) {
					return pendingId;
				} else {
					throw OAuthException.serverError(e);
				}
			}
		}
		return pendingId;
	}

	/**
	 * Narrows the principal's roles to the client's grant first, then stores the resulting roles
	 * string with the session, using whichever CREATE_SESSION signature the metadata supports.
	 */
	@Override
	public BigDecimal createUserSession(OAuthApproval ar, AccessTokens accessTokens, RoleBasedPrincipal principal, OAuthClient client, String redirectUri) {
		RoleBasedPrincipal clientPrincipal = constrainPrincipalForSession(principal, client);
		String roles = principals.toString(clientPrincipal);

		// simple string -> clob, it must be declared as Clob
		return createUserSessionWithMetadataFallback(ar, accessTokens, roles, redirectUri);
	}

	/**
	 * Returns the token unchanged when the token or session id is null, or the session id is not
	 * positive; compareTo(...) < 1 means "at most zero". Example: session 0 leaves the token as
	 * is, and session 42 gets a handle built from 42, the pool id and the token kind.
	 */
	@Override
	public String diagnosticBearerToken(String bearerToken, BigDecimal sessionId, String clientId, String grantType, long expiresInSeconds) {
		if (bearerToken == null || sessionId == null || sessionId.compareTo(BigDecimal.ZERO) < 1) {
			return bearerToken;
		}

		String poolId = schema.poolIdentifier();
		// The token kind is THIRD_PARTY on every path through this method; grantType only reaches
		// the log line.
		String tokenKind = AccessTokens.TokenType.THIRD_PARTY.name();
		String diagnosticBearerToken = OAuthTokenDiagnostics.withDiagnosticHandle(bearerToken, sessionId, poolId, tokenKind);
		logGeneratedDiagnosticBearerToken(diagnosticBearerToken, sessionId, poolId, tokenKind, clientId, grantType, expiresInSeconds);
		return diagnosticBearerToken;
	}

	/**
	 * Does nothing unless FINEST is enabled. It logs the suffix returned by
	 * presentedDiagnosticSuffix rather than the token string, and skips the log when no suffix is
	 * found.
	 */
	private void logGeneratedDiagnosticBearerToken(String diagnosticBearerToken, BigDecimal sessionId, String poolId, String tokenKind, String clientId, String grantType, long expiresInSeconds) {
		if (!this.LOG.isLoggable(Level.FINEST)) {
			return;
		}

		// A null suffix means no recognizable handle, so nothing is logged.
		String suffix = OAuthTokenDiagnostics.presentedDiagnosticSuffix(diagnosticBearerToken);
		if (suffix != null) {
			this.LOG.finest("[OAuth] oauth_generated_token_handle="+suffix+
				" oauth_session_id="+sessionId.toPlainString()+
				" pool_id="+poolId+
				" token_kind="+tokenKind+
				" oauth_client_id="+clientId+
				" grant_type="+grantType+
				" expires_in="+expiresInSeconds);
		}
	}

	/**
	 * Chooses the CREATE_SESSION signature. PKCE fields force the signature with PKCE and redirect
	 * URI, or fail if that is known to be missing. Without PKCE, an empty redirect URI or a
	 * known-missing redirect signature goes to the legacy call. Otherwise the redirect signature
	 * is tried first.
	 */
	private BigDecimal createUserSessionWithMetadataFallback(OAuthApproval ar, AccessTokens accessTokens, String roles, String redirectUri) {
		boolean hasPkce = Pkce.hasChallengeFields(ar.getCodeChallenge(), ar.getCodeChallengeMethod());
		if (hasPkce) {
			if (Boolean.FALSE.equals(createSessionPkceSupported)) {
				throw createPkceUnavailableError("CREATE_SESSION PKCE support is unavailable");
			}
			return createUserSessionWithPkceAndRedirect(ar, accessTokens, roles, redirectUri);
		}

		if (NullOrEmpty.nullOrEmpty(redirectUri) || Boolean.FALSE.equals(createSessionRedirectUriSupported)) {
			return createUserSessionLegacy(ar, accessTokens, roles);
		}

		// A non-positive id, including the -1 returned when the redirect signature is missing,
		// leads on to the legacy call below.
		BigDecimal sessionId = createUserSessionWithRedirectUri(ar, accessTokens, roles, redirectUri);
		if (sessionId.compareTo(BigDecimal.ZERO) > 0) {
			return sessionId;
		}

		return createUserSessionLegacy(ar, accessTokens, roles);
	}

	/**
	 * Binds all fourteen parameters. Success marks both the redirect and the PKCE signatures as
	 * supported. A missing-signature error marks only PKCE unsupported and throws; no signature
	 * without PKCE is tried.
	 */
	private BigDecimal createUserSessionWithPkceAndRedirect(OAuthApproval ar, AccessTokens accessTokens, String roles, String redirectUri) {
		BigDecimal sessionId = BigDecimal.valueOf(-1);
		try (CallableStatement call = conn.prepareCall("begin ? := ORDS_METADATA.OAUTH.CREATE_SESSION(p_editing_user => ?, p_bearer_token => ?, p_state => ?, p_approval_id => ?, p_refresh_token => ?, p_token_duration => ?, p_refresh_duration => ?, p_first_party_token => ?, p_first_party_duration => ?, p_auth_code_token => ?, p_auth_code_duration => ?, p_redirect_uri => ?, p_code_challenge => ?, p_code_challenge_method => ?); end;")) {
			call.registerOutParameter(1, OracleTypes.NUMBER);
			call.setString(2, ar.getUsername());
			call.setString(3, accessTokens.accessToken());
			// The serialized roles are bound to p_state as a CLOB through a Reader, so long role
			// lists are not limited by VARCHAR size.
			call.setClob(4, Readers.reader(roles));
			call.setBigDecimal(5, ar.getId());
			call.setString(6, accessTokens.refreshToken());
			call.setLong(7, accessTokens.accessDurationInSeconds());
			call.setLong(8, accessTokens.refreshDurationInSeconds());
			call.setString(9, accessTokens.firstPartyToken());
			call.setLong(10, accessTokens.firstPartyDurationInSeconds());
			call.setString(11, accessTokens.authCodeToken());
			call.setLong(12, accessTokens.authCodeDurationInSeconds());
			call.setString(13, redirectUri);
			call.setString(14, ar.getCodeChallenge());
			call.setString(15, ar.getCodeChallengeMethod());
			call.execute();
			sessionId = call.getBigDecimal(1);
			conn.commit();
			// The PKCE signature also takes p_redirect_uri, so its success proves redirect support
			// as well.
			createSessionRedirectUriSupported = Boolean.TRUE;
			createSessionPkceSupported = Boolean.TRUE;
		} catch (SQLException e) {
			// The error test uses the CREATE_SESSION clues, so any error message naming that
			// procedure counts as a missing signature.
			if (isCreateSessionPkceSignatureUnavailable(e)) {
				createSessionPkceSupported = Boolean.FALSE;
				throw createPkceUnavailableError("CREATE_SESSION PKCE support is unavailable");
			}
			throw OAuthException.serverError(e);
		}
		return sessionId;
	}

	/**
	 * The oldest CREATE_SESSION shape, with the same first twelve binds as the other variants. It
	 * touches no capability flag, and every SQL error becomes a server error.
	 */
	private BigDecimal createUserSessionLegacy(OAuthApproval ar, AccessTokens accessTokens, String roles) {
		BigDecimal sessionId = BigDecimal.valueOf(-1);
		try (CallableStatement call = conn.prepareCall("begin ? := ORDS_METADATA.OAUTH.CREATE_SESSION(p_editing_user => ?, p_bearer_token => ?, p_state => ?, p_approval_id => ?, p_refresh_token => ?, p_token_duration => ?, p_refresh_duration => ?, p_first_party_token => ?, p_first_party_duration => ?, p_auth_code_token => ?, p_auth_code_duration => ?); end;")) {
			call.registerOutParameter(1, OracleTypes.NUMBER);
			call.setString(2, ar.getUsername());
			call.setString(3, accessTokens.accessToken());
			call.setClob(4, Readers.reader(roles));
			call.setBigDecimal(5, ar.getId());
			call.setString(6, accessTokens.refreshToken());
			call.setLong(7, accessTokens.accessDurationInSeconds());
			call.setLong(8, accessTokens.refreshDurationInSeconds());
			call.setString(9, accessTokens.firstPartyToken());
			call.setLong(10, accessTokens.firstPartyDurationInSeconds());
			call.setString(11, accessTokens.authCodeToken());
			call.setLong(12, accessTokens.authCodeDurationInSeconds());
			call.execute();
			sessionId = call.getBigDecimal(1);
			conn.commit();
		} catch (SQLException e) {
			throw OAuthException.serverError(e);
		}
		return sessionId;
	}

	/**
	 * Null principal or client is passed through unchanged. Client-credentials sessions keep the
	 * client's roles minus the fixed client-application marker; every other flow keeps only roles
	 * granted through the client's scopes.
	 */
	private RoleBasedPrincipal constrainPrincipalForSession(RoleBasedPrincipal principal, OAuthClient client) {
		if (principal == null || client == null) {
			return principal;
		}

		// The principal for client credentials comes from authenticateClient, which added the
		// marker role that is dropped here.
		if (AuthFlow.CLIENT_CRED.equals(client.authFlow)) {
			return removeClientApplicationRole(principal);
		}

		return constrainPrincipalToClientScopes(principal, client);
	}

	private RoleBasedPrincipal removeClientApplicationRole(RoleBasedPrincipal principal) {
		if (principal == null) {
			return principal;
		}
		return (RoleBasedPrincipal) principal.modify()
				.remove("OAuth2 Client Application")
				.build();
	}

	/**
	 * Builds the intersection of the principal's roles with the roles of all client scopes.
	 * Example: principal roles {A, B, C} with scopes holding {A} and {C, D} give {A, C}. Null
	 * scopes leave the principal unchanged, while an empty scope set leaves it with no roles.
	 */
	private RoleBasedPrincipal constrainPrincipalToClientScopes(RoleBasedPrincipal principal, OAuthClient client) {
		if (principal == null || client == null || client.scopes == null) {
			return principal;
		}

		// A set, so a role granted by several scopes is added once.
		Set<String> scopedRoles = new HashSet<String>();
		for (Scope scope : client.scopes) {
			for (String role : scope.roles()) {
				if (principal.isUserInRole(role)) {
					scopedRoles.add(role);
				}
			}
		}
		// clear() removes every existing role before the scoped ones are added back, so roles
		// outside any scope do not survive.
		return (RoleBasedPrincipal) principal.modify()
				.clear()
				.add(scopedRoles)
				.build();
	}

	/**
	 * Tries the signature with p_redirect_uri. Success marks it supported. A missing-signature
	 * error marks it unsupported, logs a warning and returns -1, so the caller retries with the
	 * legacy signature. Other errors become a server error.
	 */
	private BigDecimal createUserSessionWithRedirectUri(OAuthApproval ar, AccessTokens accessTokens, String roles, String redirectUri) {
		BigDecimal sessionId = BigDecimal.valueOf(-1);
		try (CallableStatement call = conn.prepareCall("begin ? := ORDS_METADATA.OAUTH.CREATE_SESSION(p_editing_user => ?, p_bearer_token => ?, p_state => ?, p_approval_id => ?, p_refresh_token => ?, p_token_duration => ?, p_refresh_duration => ?, p_first_party_token => ?, p_first_party_duration => ?, p_auth_code_token => ?, p_auth_code_duration => ?, p_redirect_uri => ?); end;")) {
			call.registerOutParameter(1, OracleTypes.NUMBER);
			call.setString(2, ar.getUsername());
			call.setString(3, accessTokens.accessToken());
			call.setClob(4, Readers.reader(roles));
			call.setBigDecimal(5, ar.getId());
			call.setString(6, accessTokens.refreshToken());
			call.setLong(7, accessTokens.accessDurationInSeconds());
			call.setLong(8, accessTokens.refreshDurationInSeconds());
			call.setString(9, accessTokens.firstPartyToken());
			call.setLong(10, accessTokens.firstPartyDurationInSeconds());
			call.setString(11, accessTokens.authCodeToken());
			call.setLong(12, accessTokens.authCodeDurationInSeconds());
			call.setString(13, redirectUri);
			call.execute();
			sessionId = call.getBigDecimal(1);
			conn.commit();
			createSessionRedirectUriSupported = Boolean.TRUE;
		} catch (SQLException e) {
			// Uses the clues SESSION_REDIRECT_URI and CREATE_SESSION, so an error message naming
			// either counts as a missing signature.
			if (isRedirectUriSessionSignatureUnavailable(e)) {
				createSessionRedirectUriSupported = Boolean.FALSE;
				LOG.warning("[OAuth] CREATE_SESSION redirect_uri support is unavailable; skipping redirect binding until ORDS metadata is upgraded.");
				return BigDecimal.valueOf(-1);
			}
			throw OAuthException.serverError(e);
		}
		return sessionId;
	}
	
	/**
	 * Calls DELETE_SESSION and commits. The placeholder is named, so it is bound by name as
	 * session_id rather than by index.
	 */
	@Override
	public void deleteUserSession(BigDecimal sessionId) {
		try (CallableStatement call = conn.prepareCall("begin ORDS_METADATA.OAUTH.DELETE_SESSION(p_session_id => :session_id); end;")) {
			call.setBigDecimal("session_id", sessionId);
		call.execute();
		conn.commit();
		} catch (SQLException e) {
			throw OAuthException.serverError(e);
		}
		return;
	}

	/**
	 * Calls DELETE_SESSION_ONLY and commits. If that procedure is missing, it logs a warning and
	 * runs deleteUserSession with the same id, which commits on its own. Other SQL errors become a
	 * server error.
	 */
	@Override
	public void deleteSingleSession(BigDecimal sessionId) {
		try (CallableStatement call = conn.prepareCall("begin ORDS_METADATA.OAUTH.DELETE_SESSION_ONLY(p_session_id => :session_id); end;")) {
			call.setBigDecimal("session_id", sessionId);
			call.execute();
			conn.commit();
		} catch (SQLException e) {
			// Only the narrow test in isDeleteSessionOnlyUnavailable triggers the fallback, so
			// other compile errors still fail.
			if (isDeleteSessionOnlyUnavailable(e)) {
				this.LOG.warning("[OAuth] DELETE_SESSION_ONLY is unavailable; falling back to DELETE_SESSION until ORDS metadata is upgraded.");
				deleteUserSession(sessionId);
			} else {
				throw OAuthException.serverError(e);
			}
		}
	}

	/**
	 * Loads the client row for this client_id and accepts it only with a non-empty name, a
	 * non-empty response type and a positive database id. A redirect URI is also required unless
	 * auth_flow is CLIENT_CRED, compared ignoring case. A response type other than TOKEN or CODE,
	 * no usable row, or a missing redirect for code and implicit flows each throw.
	 */
	@Override
	public OAuthClient getClientFromIdentifier(String clientIdentifier, HttpServletRequest req) {
		OAuthClient client = null;

		try (PreparedStatement stmt = conn.prepareStatement("select * from ords_metadata.user_ords_clients where client_id = ?")) {
		  stmt.setString(1, clientIdentifier);

		  try (ResultSet rs = stmt.executeQuery()) {
		    if (rs.next()) {
		      String clientName = rs.getString("name");
		      String redirectURI = rs.getString("redirect_uri");
		      String dbResponseType = rs.getString("response_type");
		      String authFlow = rs.getString("auth_flow");
		      BigDecimal clientDBId = rs.getBigDecimal("id");
		      String secret = rs.getString("client_secret");
		      // Read while the cursor is still on the row; the column probe is cached in
		      // clientTokenEndpointAuthMethodSupported after the first call.
		      TokenEndpointAuthMethod tokenEndpointAuthMethod = resolveClientTokenEndpointAuthMethod(rs, "client_id");
		      BigDecimal tokenDuration = null;
		      BigDecimal refreshDuration = null;
		      BigDecimal codeDuration = null;

		      // Older metadata may lack the duration columns. The error is logged and the
		      // durations that were not read stay null, while a column read before the failing one
		      // keeps its value.
		      try {
				  tokenDuration = rs.getBigDecimal("token_duration");
				  refreshDuration = rs.getBigDecimal("refresh_duration");
				  codeDuration = rs.getBigDecimal("code_duration");
		      } catch (SQLException durationException) {
		    	LOG.warning("Cannot get OAuth custom client durations. Upgrade ORDS");
		      }

		      // Closed early so that setClientScopes below runs its own statement without this
		      // cursor open. The try-with-resources close that follows is a no-op under JDBC rules
		      // for already closed objects.
		      Closeables.close(rs, stmt);
		      // a client credentials client may have no redirect_uri
		      if (!NullOrEmpty.nullOrEmpty(clientName) && (AuthFlow.CLIENT_CRED.name().equalsIgnoreCase(authFlow) || !NullOrEmpty.nullOrEmpty(redirectURI)) && !NullOrEmpty.nullOrEmpty(dbResponseType) && clientDBId.compareTo(BigDecimal.ZERO) > 0) {
		        client = new OAuthClient();
		        client.name = clientName;
		        client.redirectUri = redirectURI;
		        client.dbId = clientDBId;
		        client.clientId = clientIdentifier;
		        client.secret = secret;
		        client.tokenDuration = tokenDuration;
		        client.refreshDuration = refreshDuration;
		        client.codeDuration = codeDuration;
				client.tokenEndpointAuthMethod = tokenEndpointAuthMethod;

				// These comparisons are case-sensitive. An auth_flow that matches none of them
				// leaves authFlow unset by this code, and validateRedirect then treats the client
				// as not needing a redirect.
				if(AuthFlow.CLIENT_CRED.name().equals(authFlow)) {
					client.authFlow = AuthFlow.CLIENT_CRED;
				}
				else if(AuthFlow.AUTH_CODE.name().equals(authFlow)) {
					client.authFlow = AuthFlow.AUTH_CODE;
				}
				else if(AuthFlow.PASSWORD.name().equals(authFlow)) {
					client.authFlow = AuthFlow.PASSWORD;
				}
				else if(AuthFlow.EXCHANGE.name().equals(authFlow)) {
					client.authFlow = AuthFlow.EXCHANGE;
				}
				else if(AuthFlow.IMPLICIT.name().equals(authFlow)) {
					client.authFlow = AuthFlow.IMPLICIT;
				}

		        // UNKNOWN is set only just before the request is rejected, so a returned client
		        // always has TOKEN or CODE.
		        if (ResponseType.TOKEN.name().equals(dbResponseType)) {
		          client.responseType = ResponseType.TOKEN;
		        }
		        else if (ResponseType.CODE.name().equals(dbResponseType)) {
		          client.responseType = ResponseType.CODE;
		        } 
		        else {
		          client.responseType = ResponseType.UNKNOWN;
		          LOG.fine("Response Type unsupported");
		          throw OAuthException.invalidRequest("client_id");
		        }

		        setClientScopes(client);
		      }
		    }
		  }
		}
		catch (SQLException e) {
		  throw OAuthException.serverError(e);
		}

		// Reached when no row matched or a required field failed the test above.
		if (client == null) {
			LOG.fine("No usable client metadata found for client_id");
			throw OAuthException.invalidRequest("client_id");
		}

		// validateRedirect returns true when an AUTH_CODE or IMPLICIT client has no redirect URI,
		// which is a denial.
		if(validateRedirect(client)) {
			if (LOG.isLoggable(Level.FINE)) {
				LOG.fine("Client lacks a redirect URI");
			}
			throw OAuthException.accessDenied();
		}

		return client;
	}

	/**
	 * Loads the client through a pending approval that belongs to remoteUser. Here a redirect URI
	 * is required for every client, TOKEN responses are refused while the implicit grant is
	 * disabled, and the redirect must use http or https. This path reads no client_id, secret or
	 * auth_flow columns.
	 */
	@Override
	public OAuthClient getClientFromPending(BigDecimal pendingId, String remoteUser) {
		OAuthClient client = null;

		BigDecimal id = pendingId;
		try (PreparedStatement stmt = conn.prepareStatement("select * from ords_metadata.user_ords_pending_approvals where pending_id = ? and approval_user = ?")) {
		  stmt.setBigDecimal(1, id);
		  stmt.setString(2, remoteUser);

		  try (ResultSet rs = stmt.executeQuery()) {
		    rs.next();

		    String clientName = rs.getString("client_name");
		    String redirectURI = rs.getString("redirect_uri");
		    String dbResponseType = rs.getString("response_type");
		    BigDecimal clientDBId = rs.getBigDecimal("client_id");
		    // Pending rows use their own capability flag, because the view may gain the column
		    // independently of user_ords_clients.
		    TokenEndpointAuthMethod tokenEndpointAuthMethod = resolvePendingApprovalTokenEndpointAuthMethod(rs, "pending_id");

		    BigDecimal tokenDuration = null;
		    BigDecimal refreshDuration = null;
		    BigDecimal codeDuration = null;

		    try {
			    tokenDuration = rs.getBigDecimal("token_duration");
			    refreshDuration = rs.getBigDecimal("refresh_duration");
			    codeDuration = rs.getBigDecimal("code_duration");
		    } catch (SQLException durationException) {
		    	LOG.warning("Cannot get OAuth custom client durations. Upgrade ORDS");
		    }

		    Closeables.close(rs, stmt);
		    // Unlike getClientFromIdentifier, this test has no client-credentials exemption: a
		    // pending approval always needs a redirect URI.
		    if (!NullOrEmpty.nullOrEmpty(clientName) && !NullOrEmpty.nullOrEmpty(redirectURI) && !NullOrEmpty.nullOrEmpty(dbResponseType) && clientDBId.compareTo(BigDecimal.ZERO) > 0) {
		      client = new OAuthClient();
		      client.name = clientName;
		      client.redirectUri = redirectURI;
		      client.dbId = clientDBId;
		      client.tokenDuration = tokenDuration;
		      client.refreshDuration = refreshDuration;
		      client.codeDuration = codeDuration;
		      client.tokenEndpointAuthMethod = tokenEndpointAuthMethod;

		      // The implicit-grant switch is enforced here as well, so a pending approval created
		      // while implicit was on cannot complete after it is turned off.
		      if (ResponseType.TOKEN.name().equals(dbResponseType)) {
		        if (!implicitGrantEnabled) {
		          LOG.fine("OAuth implicit grant is disabled for pending approval");
		          throw OAuthException.implicitGrantDisabled();
		        }

		        client.responseType = ResponseType.TOKEN;
		      }
		      else if (ResponseType.CODE.name().equals(dbResponseType)) {
		        client.responseType = ResponseType.CODE;
		      }
		      else {
		        client.responseType = ResponseType.UNKNOWN;
		        LOG.fine("Response Type unsupported for client related to approval pending id: " + pendingId);
		        throw OAuthException.invalidRequest("pending_id");
		      }

		      setClientScopes(client);
		    }
		  }
		}
		catch (SQLException e) {
		  throw OAuthException.serverError(e);
		}

		if (client == null) {
			LOG.fine("client name, redirect uri or response type are empty for related approval pedning id: " + pendingId);
			throw OAuthException.invalidRequest("pending_id");
		}

		if (validateRedirect(client)) {
			if (LOG.isLoggable(Level.FINE)) {
				LOG.fine("Client lacks a redirect URI");
			}
			throw OAuthException.accessDenied();
		}
		
		// Rejected with the pending_id parameter; see isSupportedRedirectUriScheme for the
		// accepted schemes.
		validateRedirectUriScheme(client, "pending_id");

		return client;
	}
	
	/**
	 * Chooses the revocation procedure by whether the token request carries a client: REVOKE_TOKEN
	 * with client credentials, or REVOKE_BEARER_TOKEN without them.
	 */
	@Override
	public void revokeToken(OAuthTokenResetEndpoint.TokenRequest tokenRequest, String tokenToInvalidate, OAuthTokenResetEndpoint.TokenHint tokenHint,
			OAuthTokenResetEndpoint.RevokePolicy revokePolicy) {
		
		// Implicit flow has no secret unlike the other flows
		OAuthClient client = tokenRequest.client;
		if(client == null) {
			revokeImplicit(tokenRequest, tokenToInvalidate, tokenHint, revokePolicy);
		}
		else {
			revokeWithClient(tokenRequest, tokenToInvalidate, tokenHint, revokePolicy);	
		}
	}
	
	/**
	 * Sends the client id, its stored secret, the raw token, the hint name and the policy string
	 * to REVOKE_TOKEN. A false result is only logged. Any SQL error, including a rejected secret,
	 * surfaces as unauthorizedClient.
	 */
	private void revokeWithClient(OAuthTokenResetEndpoint.TokenRequest tokenRequest, String tokenToInvalidate, OAuthTokenResetEndpoint.TokenHint tokenHint,
			OAuthTokenResetEndpoint.RevokePolicy revokePolicy) {
		
		OAuthClient client = tokenRequest.client;
		String clientId = client.clientId;
		String clientSecret = client.secret;
		// Refresh tokens are passed as given, and access tokens lose their diagnostic handle so
		// the database and cache see the stored value.
		String rawTokenToInvalidate = rawRevocationToken(tokenToInvalidate, tokenHint);

		String statement = "begin ? := ORDS_METADATA.OAUTH.REVOKE_TOKEN(" + "p_client_id     => ?," + "p_client_secret => ?," + "p_token         => ?," + "p_token_hint    => ?," + "p_revoke_policy => ?); " + "end;";

		String rawBool;
		try (CallableStatement call = conn.prepareCall(statement)) {
		  call.registerOutParameter(1, OracleTypes.VARCHAR);

		  call.setString(2, clientId);
		  call.setString(3, clientSecret);
		  call.setString(4, rawTokenToInvalidate);
		  call.setString(5, tokenHint.name());
		  call.setString(6, revokePolicy.toString());

		  call.execute();
		  rawBool = call.getString(1);

		  if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("REVOKE RESULT: " + rawBool);
		  }

		  // parseBoolean is true only for "true" in any letter case; null or any other text counts
		  // as not revoked.
		  Boolean revoked = Boolean.parseBoolean(rawBool);

		  if (!revoked) {
			LOG.fine("The token was not revoked");
		  }

		  // Runs whether or not the database reported a revocation, so the cached principal for
		  // this token is dropped either way.
		  invalidateCachedBearerToken(rawTokenToInvalidate);
		  return;
		}
		catch (SQLException e) {
		  // the user is not authorized
		  throw OAuthException.unauthorizedClient();
		}
	}
	
	/**
	 * Revocation without client credentials, binding token, hint name and policy positionally. The
	 * result handling, cache eviction and error mapping match revokeWithClient.
	 */
	private void revokeImplicit(OAuthTokenResetEndpoint.TokenRequest tokenRequest, String tokenToInvalidate, OAuthTokenResetEndpoint.TokenHint tokenHint,
			OAuthTokenResetEndpoint.RevokePolicy revokePolicy) {
		
		String rawTokenToInvalidate = rawRevocationToken(tokenToInvalidate, tokenHint);
		// REVOKE_BEARER_TOKEN takes no client id or secret; which tokens it accepts is decided in
		// the database.
		String statement = "begin ? := ORDS_METADATA.OAUTH.REVOKE_BEARER_TOKEN(?, ?, ?); end;";
		String rawBool;
		try (CallableStatement call = conn.prepareCall(statement)) {
		  call.registerOutParameter(1, OracleTypes.VARCHAR);
		  call.setString(2, rawTokenToInvalidate);
		  call.setString(3, tokenHint.name());
		  call.setString(4, revokePolicy.toString());
		  call.execute();
		  rawBool = call.getString(1);

		  if (LOG.isLoggable(Level.FINE)) {
			  LOG.fine("REVOKE RESULT: " + rawBool);
		  }

		  Boolean revoked = Boolean.parseBoolean(rawBool);

		  if (!revoked) {
		    LOG.fine("The token was not revoked");
		  }

		  invalidateCachedBearerToken(rawTokenToInvalidate);
		  return;
		}
		catch (SQLException e) {
		  // the user is not authorized
		  throw OAuthException.unauthorizedClient();
		}
	}

	/**
	 * Null or empty tokens skip the cache. A SQL failure while evicting becomes a server error,
	 * which also fails the revoke call.
	 */
	private void invalidateCachedBearerToken(String bearerToken) {
		if (NullOrEmpty.nullOrEmpty(bearerToken)) {
			return;
		}

		try {
			principalsCache.deleteBearerToken(conn, principals, bearerToken);
		} catch (SQLException e) {
			throw OAuthException.serverError(e);
		}
	}

	/**
	 * Delegates to OAuthTokenDiagnostics; accessGranted treats a null result as no token.
	 */
	private String rawBearerToken(String bearerToken) {
		return OAuthTokenDiagnostics.withoutDiagnosticHandle(bearerToken);
	}

	/**
	 * Diagnostic handles are attached only to access tokens, in redirectToClient, so refresh
	 * tokens pass through untouched.
	 */
	private String rawRevocationToken(String token, OAuthTokenResetEndpoint.TokenHint tokenHint) {
		if (OAuthTokenResetEndpoint.TokenHint.REFRESH_TOKEN.equals(tokenHint)) {
			return token;
		}
		return rawBearerToken(token);
	}

	/**
	 * Resolves a token in four steps: the approval id, with its privileges rechecked; the session
	 * id; the approval row; then the session's PKCE values, state CLOB and redirect URI. A null or
	 * non-positive approval or session id is an access denial. SQL errors are converted by
	 * JDBCServletResponseExceptions, and CLOB read errors become InternalServerException.
	 */
	@Override
	public Pair<Session, OAuthApproval> sessionAndApprovalByToken(String token, AccessTokens.TokenType type) {
		Pair<Session, OAuthApproval> sessionAndApproval = null;

		BigDecimal approvalId = null;
		BigDecimal sessionId = null;
		String sessionState = null;
		String codeChallenge = null;
		String codeChallengeMethod = null;
		try (CallableStatement approvalCall = conn.prepareCall("begin ? := ORDS_METADATA.OAUTH.APPROVAL_BY_TOKEN(p_token => ?, p_token_type => ?); end;");
		) {
			approvalCall.registerOutParameter(1, OracleTypes.NUMBER);
			approvalCall.setString(2, token);
			approvalCall.setString(3, type.name());
			approvalCall.execute();

			approvalId = approvalCall.getBigDecimal(1);
			// Any id reaching the else branch is positive, so every found approval has its
			// privileges rechecked, and lapsed privileges end the lookup with invalid grant.
			if(approvalId == null || approvalId.compareTo(BigDecimal.valueOf(1)) < 0) {
				throw OAuthException.accessDenied();
			} else if(approvalId != null && approvalId.compareTo(BigDecimal.valueOf(0)) > 0) {
				removeInvalidApproval(approvalId, ApprovalType.REGULAR);
			}

			// Looked up with the same token and type as the approval; a missing session is denied
			// even when the approval exists.
			try (CallableStatement sessionCall = conn.prepareCall("begin ? := ORDS_METADATA.OAUTH.SESSION_BY_TOKEN(p_token => ?, p_token_type => ?); end;");
			) {
				sessionCall.registerOutParameter(1, OracleTypes.NUMBER);
				sessionCall.setString(2, token);
				sessionCall.setString(3, type.name());
				sessionCall.execute();

				sessionId = sessionCall.getBigDecimal(1);
				if(sessionId == null || sessionId.compareTo(BigDecimal.ONE) < 0) {
					throw OAuthException.accessDenied();
				}
			}

			try (PreparedStatement approvalStmt = conn.prepareStatement("select * from ords_metadata.user_ords_approvals where approval_id = ?")) {
				approvalStmt.setBigDecimal(1, approvalId);
				try (ResultSet approvalRs = approvalStmt.executeQuery()) {
					boolean hasNext = approvalRs.next();

					Status approvalStatus = null;
					// With no approval row, the user, client id and status stay null, but a
					// Session and an OAuthApproval are still returned.
					String user = hasNext ? approvalRs.getString("user_name") : null;
					BigDecimal clientDbId = hasNext ? approvalRs.getBigDecimal("icon_id") : null;

					if (hasNext) {
						String rawStatus = approvalRs.getString("status");
						if (Status.APPROVED.name().equals(rawStatus)) {
							approvalStatus = Status.APPROVED;
						}
						else if (Status.DENIED.name().equals(rawStatus)) {
							approvalStatus = Status.DENIED;
						}
						else if (Status.PENDING.name().equals(rawStatus)) {
							approvalStatus = Status.PENDING;
						}
					}

					// Returns a pair of nulls when SESSION_PKCE is unavailable, so callers see no
					// challenge on older metadata.
					Pair<String, String> sessionPkce = loadSessionPkce(sessionId);
					codeChallenge = sessionPkce.first();
					codeChallengeMethod = sessionPkce.second();

					// The session state comes back as a CLOB and is read fully into a String; the
					// Reader is closed by the try even if copying fails.
					try (CallableStatement stateCall = conn.prepareCall("begin ? := ORDS_METADATA.OAUTH.SESSION_STATE(p_session_id => ?); end;");) {
					  stateCall.registerOutParameter(1, OracleTypes.CLOB);
					  stateCall.setBigDecimal(2, sessionId);
					  stateCall.execute();
					  try (Reader stream = new ClobReader(stateCall.getClob(1))) {
						  sessionState = StreamCopy.string(stream);
					  }
					}
					// sessionRedirectUri makes one more database call, or returns null once
					// SESSION_REDIRECT_URI is known to be missing.
					sessionAndApproval = Pair.pair(new Session(sessionId, sessionState, sessionRedirectUri(sessionId), codeChallenge, codeChallengeMethod), new OAuthApproval(approvalStatus, approvalId, user, clientDbId));
				}
			}
		} catch (SQLException e) {
		  throw JDBCServletResponseExceptions.handle(e);
		} catch (IOException e) {
		  throw new InternalServerException(e);
		} 

		return sessionAndApproval;
	}

	/**
	 * Returns the redirect URI stored with the session. A missing SESSION_REDIRECT_URI marks it
	 * unavailable, logs a warning and yields null from then on. Other SQL errors are converted and
	 * thrown.
	 */
	private String sessionRedirectUri(BigDecimal sessionId) {
		if (Boolean.FALSE.equals(sessionRedirectUriSupported)) {
			return null;
		}

		try (CallableStatement call = conn.prepareCall("begin ? := ORDS_METADATA.OAUTH.SESSION_REDIRECT_URI(p_session_id => ?); end;")) {
			call.registerOutParameter(1, OracleTypes.VARCHAR);
			call.setBigDecimal(2, sessionId);
			call.execute();
			// The flag is set before reading the result, since a successful execute already proves
			// the procedure exists.
			sessionRedirectUriSupported = Boolean.TRUE;
			return call.getString(1);
		} catch (SQLException e) {
			if (isRedirectUriSessionSignatureUnavailable(e)) {
				sessionRedirectUriSupported = Boolean.FALSE;
				LOG.warning("[OAuth] SESSION_REDIRECT_URI support is unavailable; redirect_uri checks are disabled until ORDS metadata is upgraded.");
				return null;
			}
			throw JDBCServletResponseExceptions.handle(e);
		}
	}

	/**
	 * Each of these helpers supplies its own clue words. A clue only matters when neither the
	 * error code nor a fixed message marker already matches.
	 */
	private boolean isRedirectUriSessionSignatureUnavailable(SQLException e) {
		return isRequiredMetadataFeatureUnavailable(e, "SESSION_REDIRECT_URI", "CREATE_SESSION");
	}

	private boolean isCreatePendingApprovalPkceSignatureUnavailable(SQLException e) {
		return isRequiredMetadataFeatureUnavailable(e, "CREATE_PENDING_APPROVAL", "P_CODE_CHALLENGE",
				"P_CODE_CHALLENGE_METHOD");
	}

	private boolean isCreateSessionPkceSignatureUnavailable(SQLException e) {
		return isRequiredMetadataFeatureUnavailable(e, "CREATE_SESSION", "P_CODE_CHALLENGE",
				"P_CODE_CHALLENGE_METHOD");
	}

	private boolean isSessionPkceSignatureUnavailable(SQLException e) {
		return isRequiredMetadataFeatureUnavailable(e, "SESSION_PKCE", "P_CODE_CHALLENGE",
				"P_CODE_CHALLENGE_METHOD");
	}

	// ORA-04043 object does not exist, ORA-06550 PL/SQL compilation error
	private boolean isDeleteSessionOnlyUnavailable(SQLException e) {
		// Stricter than isRequiredMetadataFeatureUnavailable: a compilation error counts only
		// together with one of the listed PLS codes. Example: 6550 with PLS-00306 gives true, and
		// 6550 with other text gives false.
		String message = e.getMessage();
		return e.getErrorCode() == 4043
				|| (e.getErrorCode() == 6550
						&& message != null
						&& (message.contains("PLS-00201")
								|| message.contains("PLS-00302")
								|| message.contains("PLS-00306")));
	}

	// ORA-06550 PL/SQL compilation error, ORA-00904 invalid identifier, ORA-00942 table or view does not exist
	private boolean isRequiredMetadataFeatureUnavailable(SQLException e, String... messageClues) {
		// True for codes 6550, 904 or 942, or for a message containing a fixed marker or any clue.
		// Example: an unrelated error code whose message names CREATE_SESSION still counts for the
		// redirect check. A null message with another code gives false.
		String message = e.getMessage();
		return e.getErrorCode() == 6550
				|| e.getErrorCode() == 904
				|| e.getErrorCode() == 942
				|| (message != null
						&& (message.contains("PLS-00302")
								|| message.contains("PLS-00306")
								|| message.contains("ORA-00904")
								|| message.contains("ORA-00942")
								|| message.contains("Invalid column name")
								|| errorMessageContainsAnySqlClue(message, messageClues)));
	}

	/**
	 * Case-sensitive contains checks. An empty clue list gives false, and the caller has already
	 * checked that the message is not null.
	 */
	private boolean errorMessageContainsAnySqlClue(String message, String... messageClues) {
		for (String messageClue : messageClues) {
			if (message.contains(messageClue)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * When user_ords_clients has no such column, every client gets CLIENT_SECRET_BASIC; otherwise
	 * the stored value is parsed.
	 */
	private TokenEndpointAuthMethod resolveClientTokenEndpointAuthMethod(ResultSet rs, String parameter) {
		if (!hasClientTokenEndpointAuthMethodColumn(rs)) {
			return TokenEndpointAuthMethod.CLIENT_SECRET_BASIC;
		}

		return parseTokenEndpointAuthMethod(rs, parameter);
	}

	/**
	 * Same rule for pending-approval rows, probed through their own flag.
	 */
	private TokenEndpointAuthMethod resolvePendingApprovalTokenEndpointAuthMethod(ResultSet rs, String parameter) {
		if (!hasPendingApprovalTokenEndpointAuthMethodColumn(rs)) {
			return TokenEndpointAuthMethod.CLIENT_SECRET_BASIC;
		}

		return parseTokenEndpointAuthMethod(rs, parameter);
	}

	/**
	 * A null stored value defaults to CLIENT_SECRET_BASIC. A value that
	 * TokenEndpointAuthMethod.value does not recognize, or a failure reading the column, becomes
	 * invalidRequest naming the given parameter.
	 */
	private TokenEndpointAuthMethod parseTokenEndpointAuthMethod(ResultSet rs, String parameter) {
		try {
			String rawTokenEndpointAuthMethod = rs.getString("token_endpoint_auth_method");
			if (rawTokenEndpointAuthMethod == null) {
				return TokenEndpointAuthMethod.CLIENT_SECRET_BASIC;
			}

			// value returns null for unrecognized text, which is checked just below rather than
			// letting a null method reach the client.
			TokenEndpointAuthMethod tokenEndpointAuthMethod = TokenEndpointAuthMethod.value(rawTokenEndpointAuthMethod);
			if (tokenEndpointAuthMethod == null) {
				throw OAuthException.invalidRequest(parameter);
			}
			return tokenEndpointAuthMethod;
		} catch (SQLException e) {
			throw OAuthException.invalidRequest(parameter);
		}
	}

	/**
	 * Probes the metadata of the first client result set and caches the answer for the instance,
	 * logging the warning once. verifyAndGetClient and getClientFromIdentifier both select every
	 * column of user_ords_clients, so they share this flag.
	 */
	private boolean hasClientTokenEndpointAuthMethodColumn(ResultSet rs) {
		if (clientTokenEndpointAuthMethodSupported == null) {
			clientTokenEndpointAuthMethodSupported = resultSetContainsColumn(rs, "TOKEN_ENDPOINT_AUTH_METHOD");
			if (Boolean.FALSE.equals(clientTokenEndpointAuthMethodSupported)) {
				LOG.warning("[OAuth] token_endpoint_auth_method metadata is unavailable; defaulting clients to " +
						"CLIENT_SECRET_BASIC until ORDS metadata is upgraded.");
			}
		}

		return clientTokenEndpointAuthMethodSupported;
	}

	/**
	 * Same probe for pending-approval rows, without a warning.
	 */
	private boolean hasPendingApprovalTokenEndpointAuthMethodColumn(ResultSet rs) {
		if (pendingApprovalTokenEndpointAuthMethodSupported == null) {
			pendingApprovalTokenEndpointAuthMethodSupported = resultSetContainsColumn(rs,
					"TOKEN_ENDPOINT_AUTH_METHOD");
		}

		return pendingApprovalTokenEndpointAuthMethodSupported;
	}

	/**
	 * Compares both the label and the name of each 1-based column, ignoring case, so aliased or
	 * lowercase column names still match. A metadata error becomes a server error.
	 */
	private boolean resultSetContainsColumn(ResultSet rs, String columnName) {
		try {
			ResultSetMetaData metadata = rs.getMetaData();
			int columnCount = metadata.getColumnCount();
			for (int i = 1; i <= columnCount; i++) {
				if (columnName.equalsIgnoreCase(metadata.getColumnLabel(i))
						|| columnName.equalsIgnoreCase(metadata.getColumnName(i))) {
					return true;
				}
			}
		} catch (SQLException e) {
			throw OAuthException.serverError(e);
		}

		return false;
	}

	/**
	 * Reads the challenge and method stored with the pending approval for this user. No matching
	 * row gives nulls. A missing table or columns marks the feature unavailable, logs a warning
	 * and gives nulls. Other SQL errors become a server error.
	 */
	private Pair<String, String> loadPendingApprovalPkce(BigDecimal pendingId, String user) {
		if (Boolean.FALSE.equals(pendingApprovalPkceSupported)) {
			return Pair.pair(null, null);
		}
		try (PreparedStatement pendingStmt = conn.prepareStatement(
				"select code_challenge, code_challenge_method from ords_metadata.user_ords_pending_approvals where pending_id = ? and approval_user = ?")) {
			pendingStmt.setBigDecimal(1, pendingId);
			pendingStmt.setString(2, user);
			try (ResultSet rs = pendingStmt.executeQuery()) {
				// Set as soon as the query runs, even when no row matches, since a successful
				// query proves the columns exist.
				pendingApprovalPkceSupported = Boolean.TRUE;
				if (rs.next()) {
					return Pair.pair(rs.getString("code_challenge"), rs.getString("code_challenge_method"));
				}
			}
		} catch (SQLException e) {
			if (isRequiredMetadataFeatureUnavailable(e, "USER_ORDS_PENDING_APPROVALS", "CODE_CHALLENGE", "CODE_CHALLENGE_METHOD")) {
				pendingApprovalPkceSupported = Boolean.FALSE;
				LOG.warning("[OAuth] Pending-approval PKCE metadata is unavailable; PKCE requests require upgraded ORDS metadata.");
				return Pair.pair(null, null);
			}
			throw OAuthException.serverError(e);
		}
		return Pair.pair(null, null);
	}

	/**
	 * Reads the challenge and method through OUT parameters of SESSION_PKCE and marks it supported
	 * on success. A missing procedure or parameters gives nulls and marks it unavailable; other
	 * SQL errors become a server error.
	 */
	private Pair<String, String> loadSessionPkce(BigDecimal sessionId) {
		if (Boolean.FALSE.equals(sessionPkceSupported)) {
			return Pair.pair(null, null);
		}
		try (CallableStatement call = conn.prepareCall(
				"begin ORDS_METADATA.OAUTH.SESSION_PKCE(p_session_id => ?, p_code_challenge => ?, p_code_challenge_method => ?); end;")) {
			call.setBigDecimal(1, sessionId);
			call.registerOutParameter(2, OracleTypes.VARCHAR);
			call.registerOutParameter(3, OracleTypes.VARCHAR);
			call.execute();
			sessionPkceSupported = Boolean.TRUE;
			return Pair.pair(call.getString(2), call.getString(3));
		} catch (SQLException e) {
			if (isSessionPkceSignatureUnavailable(e)) {
				sessionPkceSupported = Boolean.FALSE;
				LOG.warning("[OAuth] OAuth session PKCE metadata is unavailable; PKCE requests require upgraded ORDS metadata.");
				return Pair.pair(null, null);
			}
			throw OAuthException.serverError(e);
		}
	}

	/**
	 * Logs a warning on every call and returns, rather than throws, the server error; each caller
	 * throws it, so its throw statement stays visible.
	 */
	private OAuthException createPkceUnavailableError(String message) {
		LOG.warning("[OAuth] " + message);
		return OAuthException.serverError(new IllegalStateException(message));
	}

	/**
	 * The order matters: the redirect scheme is checked before tokens are built or a session is
	 * written, so an unsafe target leaves no session behind. The method ends inside
	 * redirectToClient, which always throws, either a RedirectException or an OAuthException.
	 */
	@Override
	public void setBearerTokenAndRedirect(HttpServletRequest req, OAuthApproval ar, OAuthClient dbClient, RoleBasedPrincipal principal) {
		// The error is built with no redirect URI, so it is not sent to the rejected target; only
		// the state is passed along.
		rejectUnsafeRedirectTarget(req, dbClient);
		AccessTokens accessTokens = null;
		// TOKEN responses get an access token only, and every other response type gets an
		// authorization code.
		if (dbClient.responseType.equals(ResponseType.TOKEN)) {
		  accessTokens = accessTokensFactory.accessTokenOnly(dbClient);
		}
		else {
		  accessTokens = accessTokensFactory.authorizationCode(dbClient);
		}

		// redirectUri maps the native out-of-band URI to "oauth2/native", so the session stores
		// the same target that the redirect uses.
		BigDecimal sessionId = createUserSession(ar, accessTokens, principal, dbClient, redirectUri(dbClient));
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("Created OAuth2 user session: "+sessionId+" for approval request: "+ar);
		}
		// The state is read from the current request and echoed back to the client only when it is
		// non-empty.
		redirectToClient(accessTokens, req.getParameter("state"), dbClient, sessionId);
		return;
	}

	/**
	 * Reads the PKCE values of the pending approval before calling UPDATE_APPROVAL, then reloads
	 * the approval for this user and client and copies those values onto it. The reload rechecks
	 * privileges and can throw invalid grant. This method does not commit.
	 */
	@Override
	public OAuthApproval updatePendingApproval(OAuthClient client, BigDecimal pendingId, String user, Status newStatus, Status expectedStatus) {
		OAuthApproval ar = null;
		String codeChallenge = null;
		String codeChallengeMethod = null;
		
		// load the PKCE values stored with the pending approval
		Pair<String, String> pendingApprovalPkce = loadPendingApprovalPkce(pendingId, user);
		codeChallenge = pendingApprovalPkce.first();
		codeChallengeMethod = pendingApprovalPkce.second();
			
		// The returned id is only logged; the result is rebuilt from checkForExistingApproval,
		// keyed on user and client rather than this id.
		try (CallableStatement call = conn.prepareCall("begin ? := ORDS_METADATA.OAUTH.UPDATE_APPROVAL( p_editing_user => ?, p_pending_id => ?, p_status => ?); end;");) {
			call.registerOutParameter(1, OracleTypes.NUMBER);
			call.setString(2, user);
			call.setBigDecimal(3, pendingId);
	
			call.setString(4, newStatus.name());
			call.execute();
			BigDecimal approvalId = call.getBigDecimal(1);

			if (LOG.isLoggable(Level.FINE)) {
				LOG.fine("Updated approval with id: " + approvalId);
			  }

			// reload the approval and carry over the PKCE values
			ar = checkForExistingApproval(user, client);

			// checkForExistingApproval never returns null, so this branch runs each time it
			// returns normally.
			if(ar != null) {
			  ar.setCodeChallenge(codeChallenge);
			  ar.setCodeChallengeMethod(codeChallengeMethod);
			}
		} catch (SQLException e) {
		  throw OAuthException.serverError(e);
		}
		return ar;
	}

	/**
	 * Validates response_type first (token or code, ignoring case, with token allowed only while
	 * the implicit grant is enabled), then loads the client row for that id and type. No matching
	 * row returns null rather than throwing. A found row must have a name, a redirect URI, a
	 * response type and a positive id, a matching type and an http or https redirect.
	 */
	@Override
	public OAuthClient verifyAndGetClient(String responseType, String clientId) {	  
		OAuthClient expected = null;
	
		// Check the responseType
		if (!ResponseType.TOKEN.name().equalsIgnoreCase(responseType) && !ResponseType.CODE.name().equalsIgnoreCase(responseType)) {
		  // Any value other than token or code, for example "id_token", is rejected before the
		  // database is queried.
		  LOG.fine("Response Type unsupported");
		  throw OAuthException.invalidRequest("response_type");
		}else if (ResponseType.TOKEN.name().equalsIgnoreCase(responseType) && !implicitGrantEnabled) {
		  // If flow is token, check if it's enabled otherwise throw an OAuth exception regarding implicit grant.
		  LOG.fine("OAuth implicit grant is disabled");
		  throw OAuthException.implicitGrantDisabled();
		}

		// Get the client metadata associated with the client ID.
		try (PreparedStatement stmt = conn.prepareStatement("select * from ords_metadata.user_ords_clients where client_id = ? and response_type = ?")) {
		  stmt.setString(1, clientId);
		  // Uppercased because stored values are compared with the enum names, such as CODE.
		  stmt.setString(2, responseType.toUpperCase());

		  try (ResultSet rs = stmt.executeQuery()) {
		    // Callers must handle null here; every other failure in this method is thrown.
		    if (!rs.next()) {
		      return null;
		    }

			String clientName = rs.getString("name");
			String redirectURI = rs.getString("redirect_uri");
			String dbResponseType = rs.getString("response_type");
			String authFlow = rs.getString("auth_flow");
			TokenEndpointAuthMethod tokenEndpointAuthMethod = resolveClientTokenEndpointAuthMethod(rs, "client_id");
			String supportURI= rs.getString("support_uri");
			String supportEmail= rs.getString("support_email");
			// True when a logo content type is stored; the logo itself is not read.
			Boolean containsLogo = !NullOrEmpty.nullOrEmpty(rs.getString("logo_content_type"));
			BigDecimal clientDBId = rs.getBigDecimal("id");
			BigDecimal tokenDuration = null;
			BigDecimal refreshDuration = null;
			BigDecimal codeDuration = null;

			// A missing support URI becomes an empty string, so expected.supportUri is never null.
			if(NullOrEmpty.nullOrEmpty(supportURI)) {
				supportURI = "";
			}

			try {
				tokenDuration = rs.getBigDecimal("token_duration");
				refreshDuration = rs.getBigDecimal("refresh_duration");
				codeDuration = rs.getBigDecimal("code_duration");
			} catch (SQLException durationException) {
				LOG.warning("Cannot get OAuth custom client durations. Upgrade ORDS");
			}

			Closeables.close(rs, stmt);

			// Unlike getClientFromIdentifier, a redirect URI is required for every flow on this
			// path, including client credentials.
			if (!NullOrEmpty.nullOrEmpty(clientName) && !NullOrEmpty.nullOrEmpty(redirectURI) && !NullOrEmpty.nullOrEmpty(dbResponseType) && clientDBId.compareTo(BigDecimal.ZERO) > 0) {
			  expected = new OAuthClient();
			  expected.name = clientName;
			  expected.redirectUri = redirectURI;
			  expected.supportUri = supportURI;
			  expected.email = supportEmail;
			  expected.dbId = clientDBId;
			  expected.hasLogo = containsLogo;
			  expected.clientId = clientId;
			  expected.tokenDuration = tokenDuration;
              expected.refreshDuration = refreshDuration;
              expected.codeDuration = codeDuration;
			  expected.tokenEndpointAuthMethod = tokenEndpointAuthMethod;

			  if(AuthFlow.CLIENT_CRED.name().equals(authFlow)) {
				expected.authFlow = AuthFlow.CLIENT_CRED;
			  }
			  else if(AuthFlow.AUTH_CODE.name().equals(authFlow)) {
				expected.authFlow = AuthFlow.AUTH_CODE;
			  }
			  else if(AuthFlow.PASSWORD.name().equals(authFlow)) {
				expected.authFlow = AuthFlow.PASSWORD;
			  }
			  else if(AuthFlow.EXCHANGE.name().equals(authFlow)) {
				expected.authFlow = AuthFlow.EXCHANGE;
			  }
			  else if(AuthFlow.IMPLICIT.name().equals(authFlow)) {
				expected.authFlow = AuthFlow.IMPLICIT;
			  }

			  if (ResponseType.TOKEN.name().equals(dbResponseType)) {
			    expected.responseType = ResponseType.TOKEN;
			  }
			  else if (ResponseType.CODE.name().equals(dbResponseType)) {
			    expected.responseType = ResponseType.CODE;
			  }
			  else {
			    //not a correct response type
				expected.responseType = ResponseType.UNKNOWN;
				LOG.fine("Response Type unsupported");
			    throw OAuthException.invalidRequest("response_type");
			  }

			  setClientScopes(expected);
			}
		  }
		}
		catch (SQLException e) {
		  throw OAuthException.serverError(e);
		}

		if (expected == null) {
			LOG.fine("Client name, redirect URI or response type are empty for");
			throw OAuthException.invalidRequest("client_id");
		}

		// Example: request "code" with stored CODE passes, since the request is uppercased before
		// comparing.
		if (!expected.responseType.name().equals(responseType.toUpperCase())) {
			if (LOG.isLoggable(Level.FINE)) {
				LOG.fine("Attempting to use incorrect response type");
			}
			throw OAuthException.invalidRequest("response_type");
		}

		// the ICON must have a redirect for implicit flow or authorization_code, for other flows is not required
		if(validateRedirect(expected)) {
			if (LOG.isLoggable(Level.FINE)) {
				LOG.fine("Client lacks a redirect URI");
			}
			throw OAuthException.accessDenied();
		}
		
		// Runs last, after the missing-redirect check, so an empty URI is reported as access
		// denied rather than as a bad scheme.
		validateRedirectUriScheme(expected, "client_id");
		
		return expected;
	}

	/**
	 * A null client passes. A redirect URI that is empty, unparsable or not http or https throws
	 * invalidRequest naming the given parameter.
	 */
	private void validateRedirectUriScheme(OAuthClient client, String parameter) {
		if (client != null && !isSupportedRedirectUriScheme(client.redirectUri)) {
			if (LOG.isLoggable(Level.FINE)) {
				LOG.fine("Client redirect URI uses an unsupported scheme");
			}
			throw OAuthException.invalidRequest(parameter);
		}
	}
	
	/**
	 * Same scheme rule as validateRedirectUriScheme, checked right before tokens are issued; the
	 * error carries the request's state but no redirect URI.
	 */
	private void rejectUnsafeRedirectTarget(HttpServletRequest req, OAuthClient client) {
		if (client != null && !isSupportedRedirectUriScheme(client.redirectUri)) {
			if (LOG.isLoggable(Level.FINE)) {
				LOG.fine("Rejecting unsafe client redirect URI before redirect");
			}
			throw OAuthException.invalidRequest("client_id").redirect(false, null, req.getParameter("state"));
		}
	}

	private boolean isSupportedRedirectUriScheme(String redirectUri) {
		if (NullOrEmpty.nullOrEmpty(redirectUri)) {
			return false;
		}

		try {
			URI uri = URI.create(redirectUri);
			String scheme = uri.getScheme();
			return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
	
	/**
	 * Always ends by throwing: a NullPointerException for a null URI, otherwise a temporary
	 * RedirectException. Parameters go after '?' as a query or after '#' as a fragment. When that
	 * delimiter is already present, '&' is appended instead.
	 */
	private void redirect(boolean useFragment, String redirectUri, List<Pair<String, String>> parameters) throws IOException {
		if (redirectUri == null) {
		  throw new NullPointerException();
		}

		String encodedParameters = Forms.encode(parameters.iterator());

		StringBuilder uri = new StringBuilder();
		uri.append(redirectUri);

		String delimiter = "?";

		if (useFragment) {
		  delimiter = "#";
		}

		if (uri.indexOf(delimiter) == -1) {
		  uri.append(delimiter);
		}
		else {
		  uri.append('&');
		}

		uri.append(encodedParameters);
		throw RedirectException.temporaryRedirect(uri.toString());
	}
	
	/**
	 * Code responses send only the code and the optional state. Token responses send token_type,
	 * an access token with its diagnostic handle, expires_in, an optional refresh token and the
	 * state. isIndirectToken chooses between fragment and query delivery.
	 */
	private void redirectToClient(AccessTokens accessTokens, String state, OAuthClient client, BigDecimal sessionId) {
		List<Pair<String, String>> parameters = new ArrayList<>();

		if (accessTokens.isAuthorizationCode()) {
			parameters.add(Pair.pair("code", accessTokens.authCodeToken()));
		}
		else {
			parameters.add(Pair.pair("token_type", "bearer"));
			// The handle is added only when the session id is positive; see diagnosticBearerToken.
			parameters.add(Pair.pair("access_token", diagnosticBearerToken(accessTokens.accessToken(), sessionId, client.clientId, IMPLICIT_GRANT_TYPE, accessTokens.accessDurationInSeconds())));
			parameters.add(Pair.pair("expires_in", Long.toString(accessTokens.accessDurationInSeconds())));

			if (accessTokens.hasRefreshToken()) {
			  parameters.add(Pair.pair("refresh_token", accessTokens.refreshToken()));
			}
		}

		if (!NullOrEmpty.nullOrEmpty(state)) {
			parameters.add(Pair.pair("state", state));
		}

		// The native out-of-band URI is replaced by "oauth2/native" before redirecting.
		String redirectUri = redirectUri(client);
		try {
			redirect(accessTokens.isIndirectToken(), redirectUri, parameters);
		} catch (IOException e) {
			LOG.warning(e);
			// The error redirect uses a fragment only for TOKEN clients and carries no cause, so
			// the IOException appears only in the warning log.
			throw OAuthException.serverError(null).redirect(client.responseType == ResponseType.TOKEN, redirectUri, state);
		}
	}

	/**
	 * Checks that the privileges of an approval are still valid
	 * @param id the approval or pending approval id
	 * @param pending whether the id is of a pending or a regular approval
	 * @throws OAuthException an invalid grant if the privileges are no longer valid
	 */
	private void removeInvalidApproval(BigDecimal id, ApprovalType pending) {

		 // A null type reaches the else branch and is denied. Each type selects a different
		 // database validity function for the same id.
		 String statement = null;
		 if (pending == ApprovalType.PENDING) {
			 statement = "begin ? := ORDS_METADATA.OAUTH.PENDING_APPROVAL_PRIVS_VALID(?); end;";
		   }
		   else if (pending == ApprovalType.REGULAR) {
			 statement = "begin ? := ORDS_METADATA.OAUTH.APPROVAL_PRIVS_VALID(?); end;";
		   }
		   else {
			 throw OAuthException.accessDenied();
		   }

		   String rawBool;
		   try (CallableStatement call = conn.prepareCall(statement)) {
			 call.registerOutParameter(1, OracleTypes.VARCHAR);
			 call.setBigDecimal(2, id);
			 call.execute();
			 rawBool = call.getString(1);

			 if (LOG.isLoggable(Level.FINE)) {
				 LOG.fine("Approval still valid: " + rawBool);
		    }
			
			 // A null result or anything other than "true" in any letter case parses as false and
			 // throws invalid grant.
			 Boolean stillValid = Boolean.parseBoolean(rawBool);

			 if (!stillValid) {
				throw OAuthException.invalidGrant();
			 }
			}
			catch (SQLException e) {
			  throw OAuthException.serverError(e);
			}
	
	}
	
    // All methods that use the client object must ensure that the client object is always valid before using.
	private void setClientScopes(OAuthClient client) {
		// A single query returns each privilege of the client with a nested cursor of its role
		// names. An empty privilege name, or a scope that the set already holds an equal one of,
		// throws invalid grant. The client's scopes are replaced with the new set, which is empty
		// when the client has no privileges.
		Set<Scope> scopes = new HashSet<>();
		try (PreparedStatement stmt = conn.prepareStatement("select p.name, p.label, p.description, p.priv_id, cursor(select r.name from ords_metadata.user_ords_roles r, ords_metadata.user_ords_privilege_roles pr where pr.privilege_id = p.priv_id and r.id = pr.role_id ) roles from ords_metadata.user_ords_client_privileges p where p.client_priv_client_id = ?");) {
		  
			stmt.setBigDecimal(1, client.dbId);

            try (ResultSet rs = stmt.executeQuery()) {
			  boolean hasNext = rs.next();

			  while (hasNext) {
				  String scopeLabel = rs.getString("label");
				  String scopeDescription = rs.getString("description");
				  String scopeName = rs.getString("name");
				  BigDecimal privId = rs.getBigDecimal("priv_id");

					if(NullOrEmpty.nullOrEmpty(scopeName)) {
		             throw OAuthException.invalidGrant();
				    }
	
				  List<String> roles = new ArrayList<String>();
				// The nested roles cursor arrives as a ResultSet column value and is closed after
				// each privilege row.
				try (ResultSet rs2 = (java.sql.ResultSet) rs.getObject("roles");) {
				  if (rs2 != null) {
				    while (rs2.next()) {
						String roleName = rs2.getString("name");
						roles.add(roleName);
				    }
				  }
				// Uniqueness follows Scope equality, so two privilege rows that produce equal
				// scopes are rejected rather than merged.
				boolean added = scopes.add(this.scopes.scope(privId,scopeName,roles,scopeLabel,scopeDescription));
				  if (! added) {
					  throw OAuthException.invalidGrant();
				  }
				}
				hasNext = rs.next();
			  }
		    }
		  }
		  catch (SQLException e) {
		    throw OAuthException.serverError(e);
		  } 
		
		// Assigned only after every row is read, so an exception above leaves the client's
		// previous scopes in place.
		client.scopes = scopes;
	}
	
	/**
	 * Returns true when the client fails the rule: an AUTH_CODE or IMPLICIT client with an empty
	 * redirect URI. Any other flow, including an unset one, returns false.
	 */
	private boolean validateRedirect(OAuthClient expected) {
		if ((AuthFlow.AUTH_CODE == expected.authFlow) || (AuthFlow.IMPLICIT == expected.authFlow)) {
			// expect a redirect in case of auth code or implicit flow
			return NullOrEmpty.nullOrEmpty(expected.redirectUri);
		} else {
			//case when exchange flow
		    //case when password grant flow
			//case when client credentials
			return false;
		}
	}

	/**
	 * Selects which validity function removeInvalidApproval calls: the pending one or the regular
	 * one.
	 */
	public static enum ApprovalType {
		PENDING, REGULAR;
	}

	/**
	 * Matched by exact name against the auth_flow column when a client is loaded.
	 */
	public static enum AuthFlow {
		AUTH_CODE, CLIENT_CRED, EXCHANGE, IMPLICIT, PASSWORD;
	}

	/**
	 * UNKNOWN is set only just before a request is rejected.
	 */
	public static enum ResponseType {
		CODE, TOKEN, UNKNOWN;
	}

	/**
	 * Stored and compared by name in the approval rows; status text that matches none of these
	 * maps to null.
	 */
	public static enum Status {
		APPROVED, DENIED, PENDING;
	}
	
	/*
	 * Enums for the possible status of the ORDS metadata schema
	 */
	public static enum ORDSStatus {
		AVAILABLE,
		UNAVAILABLE,
		INSTALLING,
		UPGRADING,
		VALIDATING,
		UNINSTALLING,
		INSTALL_ERROR,
		UPGRADE_ERROR,
		VALIDATE_ERROR,
		UNINSTALL_ERROR;
	}
	
	// redirect URI of native clients, mapped to the native oauth2 page
	private static final String NATIVE_CLIENT_REDIRECT = "urn:ietf:wg:oauth:2.0:oob";
	private static final String DEFAULT_EMPTY_VALUE = "";

	/**
	 * The grant type reported with access tokens issued directly from the authorization redirect.
	 */
	private static final String IMPLICIT_GRANT_TYPE = "IMPLICIT";
	/**
	 * Maps the native out-of-band redirect to the relative path "oauth2/native" and returns any
	 * other value unchanged, including null; both the session binding and the redirect use this
	 * result.
	 */
	public static String redirectUri(OAuthClient client) {
		String redirectUri = client.redirectUri;
		if(NATIVE_CLIENT_REDIRECT.equals(redirectUri)) {
			return "oauth2/native";
		}
		return redirectUri;
	}

}
