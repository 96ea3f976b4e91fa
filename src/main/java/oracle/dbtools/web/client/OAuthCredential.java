package oracle.dbtools.web.client;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicStampedReference;

import oracle.dbtools.common.functions.ExceptionHolder;
import oracle.dbtools.common.functions.Exceptions;
import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.functions.MaybeValidSupplier;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;

/**
 * OAuth credential that requests access tokens from a token endpoint and
 * refreshes them before they expire.
 */
public class OAuthCredential implements WebClientCredential {
	/**
	 * Method for passing client credentials when requesting an access token.
	 */
	public static enum ClientCredentialsMode {
		/**
		 * Default; client credentials are passed using
		 * {@code Authorization: Basic} (basic auth) header.
		 */
		BASIC,

		/**
		 * Provide {@code client_id} and {@code client_secret} in request
		 * payload.
		 */
		REQUEST_BODY;

		/**
		 * @param text
		 *            optional case-insensitive mode name, must be one of
		 *            {@link #name()}
		 * @return {@link #valueOf(String)} for {@code text} uppercased if
		 *         {@code text} != {@code null}, otherwise {@link #BASIC}
		 */
		public static ClientCredentialsMode from(CharSequence text) {
			// A null mode falls back to BASIC; any other text must match a constant name once
			// uppercased, otherwise valueOf throws IllegalArgumentException.
			if (text == null) {
				return BASIC;
			} else {
				return valueOf(text.toString().toUpperCase(Locale.ROOT));
			}
		}
	}

	/**
	 * Supported OAuth grant types.
	 */
	public static enum GrantType {
		/** Client Credentials Grant. */
		CLIENT_CREDENTIALS,

		/** Resource Owner Password Credentials Grant. */
		PASSWORD;
		
		/**
		 * @return lower-case text of {@link #name() name}
		 */
		public String text() {
			return name().toLowerCase(Locale.ROOT);
		}

		/**
		 * @return {@code text == null ? (hasPassword ? PASSWORD : CLIENT_CREDENTIALS) : valueOf(text.toUpperCase())}
		 */
		public static GrantType from(CharSequence text, boolean hasPassword) {
			if (text == null) {
				// With no configured grant type, the presence of a password selects the resource
				// owner password grant, otherwise client credentials.
				return hasPassword ? PASSWORD : CLIENT_CREDENTIALS;
			} else {
				return valueOf(text.toString().toUpperCase(Locale.ROOT));
			}
		}
	}

	/**
	 * Token request payload format supported by OAuth token endpoints.
	 * Defaults to {@link #FORM_DATA}.
	 */
	public static enum RequestPayloadFormat {
		/** Default. Use {@code application/x-www-form-urlencoded}. */
		FORM_DATA(ContentTypes.FORM_DATA),

		/** Use {@code application/json}. */
		JSON(ContentTypes.JSON);

		private final ContentType contentType;

		RequestPayloadFormat(ContentType contentType) {
			this.contentType = contentType;
		}

		WebRequest.Builder addTo(WebRequest.Builder request) {
			request.setHeader("Content-Type", contentType.mediaType());
			return request;
		}

		/**
		 * @param value
		 *            optional token request format name
		 * @return {@code value == null ? FORM_DATA : valueOf(value.toUpperCase())}
		 */
		public static RequestPayloadFormat parse(String value) {
			// Null keeps FORM_DATA; unknown names make valueOf throw IllegalArgumentException
			// rather than falling back.
			RequestPayloadFormat format = FORM_DATA;
			if (value != null) {
				format = valueOf(value.toUpperCase());
			}
			return format;
		}
	}

	/** State of an issued token. */
	private static enum TokenStatus {
		/** Token is ready to use. */
		ISSUED,

		/** No valid token has been issued. */
		NOT_ISSUED,

		/** Requesting a token. */
		REFRESHING,

		/** Last refresh attempt failed. */
		TOKEN_ENDPOINT_ERROR;

		/**
		 * Reverses ordinal() so a status can be kept as the int stamp of the
		 * AtomicStampedReference; reordering the constants changes the stored values but stays
		 * consistent within one run.
		 */
		public static TokenStatus valueOf(int ordinal) {
			if (ISSUED.ordinal() == ordinal) {
				return ISSUED;
			}
			else if (NOT_ISSUED.ordinal() == ordinal) {
				return NOT_ISSUED;
			}
			else if (REFRESHING.ordinal() == ordinal) {
				return REFRESHING;
			}
			else if (TOKEN_ENDPOINT_ERROR.ordinal() == ordinal) {
				return TOKEN_ENDPOINT_ERROR;
			}
			else {
				throw new IllegalArgumentException();
			}
		}
	}

	/** Issued OAuth token with its issue, refresh and expiry times. */
	private static class IssuedToken {
		final OAuthToken token;
		private final transient Clock clock;

		private final Instant expiresAt;
		private final Instant issuedAt;
		private final Instant refreshAt;

		IssuedToken(Clock clock, OAuthToken token, Duration refreshWindow) {
			this.clock = clock;
			this.issuedAt = clock.instant();
			// A null token gets expiry and refresh times equal to the issue time, so it counts as
			// due for refresh at once and invalid as soon as the clock moves on.
			this.expiresAt = token == null ? issuedAt : issuedAt.plus(token.expiresIn());
			// The refresh point lies refreshWindow before expiry; for example, expiresIn of 3600s
			// and a 300s window give refreshAt at issue plus 3300s.
			this.refreshAt = token == null ? issuedAt : expiresAt.minus(refreshWindow);
			this.token = token;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("IssuedToken [token=");
			builder.append(token);
			builder.append(", issuedAt=");
			builder.append(issuedAt);
			builder.append(", refreshAt=");
			builder.append(refreshAt);
			builder.append(", expiresAt=");
			builder.append(expiresAt);
			builder.append("]");
			return builder.toString();
		}

		WebRequest.Builder addTo(WebRequest.Builder request) {
			token.addTo(request);
			return request;
		}

		boolean isInvalid() {
			Instant now = clock.instant();
			return now.isAfter(expiresAt);
		}

		boolean shouldRefresh() {
			Instant now = clock.instant();
			return now.isAfter(refreshAt);
		}
	}

	/**
	 * Equality and hashCode ignore the clock, so two suppliers with the same window and request
	 * compare equal regardless of time source.
	 */
	private static class IssuedTokenSupplier implements MaybeValidSupplier<IssuedToken> {
		private final transient Clock clock;
		private final Duration refreshWindow;
		private final OAuthTokenRequest tokenRequest;

		IssuedTokenSupplier(Duration refreshWindow, Clock clock, OAuthTokenRequest tokenRequest) {
			this.refreshWindow = refreshWindow;
			this.clock = clock;
			this.tokenRequest = tokenRequest;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			IssuedTokenSupplier other = (IssuedTokenSupplier) obj;
			if (refreshWindow == null) {
				if (other.refreshWindow != null) {
					return false;
				}
			}
			else if (!refreshWindow.equals(other.refreshWindow)) {
				return false;
			}
			if (tokenRequest == null) {
				if (other.tokenRequest != null) {
					return false;
				}
			}
			else if (!tokenRequest.equals(other.tokenRequest)) {
				return false;
			}
			return true;
		}

		@Override
		public MaybeValid<IssuedToken> get() {
			MaybeValid<OAuthToken> token = tokenRequest.get();
			return token.transform(t -> new IssuedToken(clock, t, refreshWindow));
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((refreshWindow == null) ? 0 : refreshWindow.hashCode());
			result = prime * result + ((tokenRequest == null) ? 0 : tokenRequest.hashCode());
			return result;
		}
	}

	/** Snapshot of the token status and its task. */
	private static class State {
		private final TokenStatus status;
		private final CompletableFuture<IssuedToken> task;

		State(TokenStatus status, CompletableFuture<IssuedToken> task) {
			this.status = status;
			this.task = task;
		}

		TokenStatus status() {
			return status;
		}

		CompletableFuture<IssuedToken> task() {
			return task;
		}
	}

	private final transient Executor executor;
	
	/**
	 * The reference holds the latest token task and the stamp holds the TokenStatus ordinal, so
	 * status and task change together in one compare-and-set.
	 */
	private final transient AtomicStampedReference<CompletableFuture<IssuedToken>> state;
	private final IssuedTokenSupplier tokenRequest;

	private OAuthCredential(Clock clock, Executor executor, Duration refreshWindow, OAuthTokenRequest tokenRequest) {
		this.executor = executor;
		this.tokenRequest = new IssuedTokenSupplier(refreshWindow, clock, tokenRequest);
		this.state = new AtomicStampedReference<>(null, TokenStatus.NOT_ISSUED.ordinal());
	}

	/**
	 * Fails without effect when another thread has already changed the task or status, which lets
	 * only one caller start a refresh.
	 */
	private boolean tryChangeState(TokenStatus expectedStatus, CompletableFuture<IssuedToken> expectedTask,
			TokenStatus updatedStatus, CompletableFuture<IssuedToken> updatedTask) {
		boolean succeeded = state.compareAndSet(
				expectedTask, updatedTask,
				expectedStatus.ordinal(), updatedStatus.ordinal());
		return succeeded;
	}

	private State state() {
		// Reads task and stamp in one call so the pair is consistent; separate reads could mix a
		// new status with an old task.
		int[] holder = new int[1];
		CompletableFuture<IssuedToken> task = state.get(holder);
		return new State(TokenStatus.valueOf(holder[0]), task);
	}
	
	@Override
	public WebRequest.Builder configure(WebRequest.Builder request) throws IOException {
		issuedToken().addTo(request);
		return request;
	}

	/** @return the current issued token */
	public OAuthToken token() throws IOException {
		return issuedToken().token;
	}

	private IssuedToken issuedToken() throws IOException {
		try {
			boolean needsRefresh = false;
			boolean blockForRefresh = true;
			IssuedToken currentToken = null;
	
			State state = state();
			TokenStatus status = state.status();
			CompletableFuture<IssuedToken> task = state.task();

			// In ISSUED state the task has already completed, so join does not wait; a task that
			// failed after it was issued is tried again like a failed refresh.
			if (TokenStatus.ISSUED == status && !task.isCompletedExceptionally()) {
				// There is a previous token
				IssuedToken issued = task.join();
				if (issued.shouldRefresh()) {
					// The last token is still valid but close to expiration, so
					// enqueue a refresh.
					needsRefresh = true;
				}
				if (issued.isInvalid()) {
					// The last token is invalid, so enqueue a refresh and
					// block for it.
					needsRefresh = true;
				}
				else {
					// There is a still-valid token; use it.
					currentToken = issued;
					// A token that needs refreshing but is not yet invalid is still returned
					// immediately while the refresh runs in the background.
					blockForRefresh = false;
				}
			}
			else {
				// Either there is no previous token, we are currently
				// refreshing it, or the last refresh failed.
				needsRefresh = TokenStatus.REFRESHING != status;
			}
			if (needsRefresh) {
				// There is no issued token, the issued token is
				// invalid, or the issued token should be refreshed.
				CompletableFuture<IssuedToken> refreshTask = new CompletableFuture<>();
				// Only the thread that wins this swap starts the request; losers fall through and
				// join whichever task is current.
				if (tryChangeState(status, task, TokenStatus.REFRESHING, refreshTask)) {
					refreshToken(refreshTask);
					// This check runs right after scheduling, so it sees failure only if the
					// executor finished the task synchronously; with an asynchronous executor the
					// status moves to ISSUED, and a later failure is seen by the next call.
					if (refreshTask.isCompletedExceptionally()) {
						tryChangeState(TokenStatus.REFRESHING, refreshTask, TokenStatus.TOKEN_ENDPOINT_ERROR, refreshTask);
						refreshTask.join(); // will always throw CompletionException
					}
					else {
						tryChangeState(TokenStatus.REFRESHING, refreshTask, TokenStatus.ISSUED, refreshTask);
					}
				}
			}
			if (!blockForRefresh) {
				return currentToken;
			}
			else {
				// Reads the task again instead of using the local one, so the caller waits on the
				// refresh started by this or another thread.
				return this.state.getReference().join();
			}
		}
		catch (CompletionException e) {
			// Failures of the refresh task arrive wrapped in CompletionException; an IOException
			// cause is rethrown as is, anything else is wrapped in a new IOException.
			ExceptionHolder holder = Exceptions.from(e);
			if (holder.holds(IOException.class)) {
				throw holder.as(IOException.class);
			}
			else {
				throw new IOException(holder.cause());
			}
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof OAuthCredential)) {
			return false;
		}
		OAuthCredential other = (OAuthCredential) obj;
		return Objects.equals(tokenRequest, other.tokenRequest);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tokenRequest);
	}

	/**
	 * The token request runs on the executor; the future is always completed, normally with the
	 * token or exceptionally with the supplier's error.
	 */
	private CompletableFuture<IssuedToken> refreshToken(CompletableFuture<IssuedToken> refreshTask) {
		try {
			executor.execute(() -> {
				try {
					MaybeValid<IssuedToken> token = tokenRequest.get();
					if (token.isValid()) {
						refreshTask.complete(token.get());
					}
					else {
						refreshTask.completeExceptionally(token.error());
					}
				}
				catch (RuntimeException e) {
					refreshTask.completeExceptionally(e);
				}
			});
		}
		catch (RuntimeException e) {
			refreshTask.completeExceptionally(e);
		}
		return refreshTask;
	}

	/**
	 * Construct an OAuth Credential from a helper-supplied token request.
	 * @param request token request to use
	 * @return OAuth credential to be configurable on web requests
	 */
	public static OAuthCredential from(Clock clock, Executor executor, Duration refreshWindow, OAuthTokenRequest request) {
		return new OAuthCredential(clock, executor, refreshWindow, request);
	}
}
