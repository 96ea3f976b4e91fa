/*
 * Authenticates users against a credentials file whose lines are parsed into an in-memory map
 * keyed by user name. Each authenticate call gathers the name, password and identity domain
 * through callbacks, reloads the map if the file's modification time changed, then checks the
 * password through FileUser. Successful checks are remembered in validCredentials under an HMAC
 * fingerprint of the password, and failed attempts are counted in the shared LoginCache to enforce
 * a lockout. The users map and credentialsLastModified are volatile and replaced together under
 * this object's lock, and the validation cache is cleared on every reload.
 */
package oracle.dbtools.auth.file;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.AuthenticatorBase;
import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.domain.IdentityDomainCallback;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Authenticator that validates against a credentials file.
 * <p>
 * Entries in the file are of the format user;hash;role1,role2,...,roleN
 * </p>
 */
@Provides
@ApplicationScoped
@Priority(ring = 9, value = Integer.MAX_VALUE)
public class FileAuthenticator extends AuthenticatorBase implements Authenticator {

	private static final String FINGERPRINT_ALGORITHM = "HmacSHA256";
	/**
	 * Generated once per class load, so fingerprints cannot be matched across runs and cache keys
	 * never contain the password itself.
	 */
	private static final byte[] FINGERPRINT_KEY = SecureEntropy.getInstance().randomBytes(32);
	private static final String LEGACY_CREDENTIALS = "credentials";
	/**
	 * Matches lines whose first non-blank character is '#'; read skips them entirely.
	 */
	private static final String COMMENT = "^\\s*#.*$";
	private static final String FIELD_SEP = ";";
	private static final String GROUP_SEP = ",";
	private static final String CREDENTIALS = "global/credentials";
	private final int maxAttempts;
	private final TimeDuration lockDuration;
	// Path to credentials file
	private final Path credentials;
	/**
	 * Null when there is no file or its time cannot be read; Objects.equals treats null to null as
	 * unchanged, so no reload happens.
	 */
	private volatile FileTime credentialsLastModified;
	// Stores the data from the credentials file in memory
	private volatile Map<String, FileUser> users;
	/**
	 * Keys combine the stored hash with the password fingerprint, so an edited hash misses the
	 * cache; holds at most 1,000 entries.
	 */
	private final Cache<CredentialCacheKey, Boolean> validCredentials;

	/**
	 * Loads the credentials file into memory.
	 * 
	 * @param confFolder             Path of conf folder
	 * @param credentialsPath        File path to credentials file
	 * @param maxCredentialsAttempts maximum number of credentials attempts
	 * @param lockTime               lock time after exceeding maximum allowed
	 *                               unsuccessful login attempts
	 */
	@Inject
	public FileAuthenticator(@Optional @Named("conf-folder") Path confFolder, @Optional @Named("security.credentials.file") String credentialsPath, @Named("security.credentials.attempts") int maxCredentialsAttempts, @Named("security.credentials.lock.time") TimeDuration lockTime) {
		// Without a conf folder no file is consulted, the map stays empty, and every name yields
		// unknown; lastModified(null) stays null so no reload is ever triggered.
		if (null == confFolder) {
			credentials = null;
			users = Collections.emptyMap();
			credentialsLastModified = null;
		} else {
			// Prefers global/credentials and falls back to the legacy name; an explicit setting
			// overrides both and is built on the conf folder's file system, not resolved against
			// the folder.
			Path credentials = credentialsPath(confFolder);
			if (credentialsPath != null) {
				credentials = confFolder.getFileSystem().getPath(credentialsPath);
			}
			this.credentials = credentials;
			users = read(credentials);
			credentialsLastModified = lastModified(credentials);
		}
		validCredentials = CacheBuilder.newBuilder().maximumSize(1_000).build();
		maxAttempts = maxCredentialsAttempts;
		lockDuration = lockTime;
	}

	@Override
	public AuthenticationResult authenticate(CallbackHandler callbackHandler) {
		NameCallback n = new NameCallback("username");
		PasswordCallback p = new PasswordCallback("password", false);
		IdentityDomainCallback i = new IdentityDomainCallback();
		Callback[] callbacks = { n, p, i };
		try {
			callbackHandler.handle(callbacks);
		} catch (IOException e) {
			throw wrap(e);
		} catch (UnsupportedCallbackException e) {
			throw wrap(e);
		}
		IdentityDomain identityDomain = i.getIdentityDomain();
		String name = n.getName();
		char[] pwd = p.getPassword();
		// Runs before the lookup so file edits apply to the very next request.
		reloadCredentialsIfModified();
		FileUser user = users.get(name);
		// Unknown names return before the attempt tracking, so they never create login cache
		// entries.
		if (user == null) {
			return AuthenticationResult.unknown();
		}
		// A user whose stored format is unsupported is treated as a failed password and still
		// counts toward lockout.
		boolean valid = user.supportsCredentialFormat() && validate(user, pwd);
		// Zero or a negative limit turns lockout tracking off.
		if (maxAttempts > 0) {
			AuthenticationResult maxLoginResult = handleLoginAttempts(name, valid);
			if (maxLoginResult != null) {
				return maxLoginResult;
			}
		}
		if (valid) {
			return AuthenticationResult.valid(user.name()).add(user.roles()).identityDomain(identityDomain).build();
		}
		return AuthenticationResult.invalid();
	}

	private Path credentialsPath(Path confFolder) {
		Path location = confFolder.resolve(CREDENTIALS);
		if (Files.exists(location)) {
			return location;
		}
		return confFolder.resolve(LEGACY_CREDENTIALS);
	}

	private boolean validate(FileUser user, char[] credentials) {
		CredentialCacheKey key = CredentialCacheKey.create(user.encodedHash(), credentials);
		// A cache hit skips the full hash check; only successes are cached, so a wrong password
		// always goes through user.validate.
		if (key != null && validCredentials.getIfPresent(key) != null) {
			return true;
		}
		boolean valid = user.validate(credentials);
		if (valid && key != null) {
			validCredentials.put(key, Boolean.TRUE);
		}
		return valid;
	}

	private void reloadCredentialsIfModified() {
		FileTime modified = lastModified(credentials);
		// Unlocked first check keeps the common path cheap; the recheck under the lock makes
		// concurrent callers reload once.
		if (!Objects.equals(modified, credentialsLastModified)) {
			synchronized (this) {
				FileTime rechecked = lastModified(credentials);
				if (!Objects.equals(rechecked, credentialsLastModified)) {
					users = read(credentials);
					credentialsLastModified = rechecked;
					validCredentials.invalidateAll();
				}
			}
		}
	}

	/**
	 * Returns null when authentication should proceed normally. With maxAttempts 3, failures store
	 * (1,-1), (2,-1), then (3,now); further calls return notAuthorized even with the right
	 * password until the lock duration passes, after which the count restarts from zero for this
	 * attempt. A disabled lock duration counts as already elapsed.
	 */
	private AuthenticationResult handleLoginAttempts(String name, boolean valid) {
		Cache<String, Pair<Integer, Long>> loginCache = LoginCache.LOGIN_CACHE;
		// Entries are username:<pwd_attempts>, <epoch_time_of_lockout or -1 if still bad pwd
		// attempts < max allowed>
		Pair<Integer, Long> matchingCacheEntry = loginCache.getIfPresent(name);
		if (matchingCacheEntry != null) {
			Integer count = matchingCacheEntry.first();
			if (count >= maxAttempts) {
				long invalidatedOn = matchingCacheEntry.second();
				long now = System.currentTimeMillis();
				boolean lockOutElapsed = !lockDuration.enabled() || lockDuration.exceeded(invalidatedOn, now);
				if (!lockOutElapsed) {
					return AuthenticationResult.notAuthorized(Challenges.NO_CHALLENGE);
				}
				// Reset count
				loginCache.put(name, Pair.pair(1, -1L));
				// Restart the count so the current attempt is judged as the first after the lock
				// expired.
				count = 0;
			}
			// A success clears the user's history, so earlier failures stop counting.
			if (valid) {
				loginCache.invalidate(name);
			} else {
				Integer newCount = count + 1;
				Long timestamp = -1L;
				if (newCount >= maxAttempts) {
					timestamp = System.currentTimeMillis();
				}
				Pair<Integer, Long> updatedPair = Pair.pair(newCount, timestamp);
				loginCache.put(name, updatedPair);
			}
		} else {
			if (!valid) {
				// Looks like we never failed a login... until now.
				// Add the first attempt to our login cache.
				loginCache.put(name, Pair.pair(1, -1L));
			}
		}
		return null;
	}

	/**
	 * A missing file yields an empty map, so every lookup then returns unknown.
	 */
	private static Map<String, FileUser> read(Path file) {
		HashMap<String, FileUser> users = new HashMap<String, FileUser>();
		if (Files.exists(file)) {
			try (final BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				for (String line = reader.readLine(); null != line; line = reader.readLine()) {
					if (!line.matches(COMMENT)) {
						// With name;hash;roles, fields after the third are ignored, and a repeated
						// name keeps the last line; for example "alice;H;admin, dev" gives roles
						// admin and dev.
						final String[] parts = line.split(FIELD_SEP);
						/*
						 * Expecting at least name;pwd, ignore invalid lines.
						 */
						if (parts.length >= 2) {
							final String name = parts[0];
							final String encodedHash = parts[1];
							String[] groups = new String[0];
							/*
							 * Final part is the comma separated list of user groups, each trimmed
							 */
							if (parts.length > 2) {
								groups = parts[2].split(GROUP_SEP);
								for (int i = 0; i < groups.length; i++) {
									groups[i] = groups[i].trim();
								}
							}
							users.put(name, new FileUser(name, encodedHash, groups));
						}
					}
				}
			} catch (IOException e) {
				/*
				 * Not a great solution, but we won't record any credentials in the event of any
				 * problem reading the file.
				 */
			}
		}
		return users;
	}

	private static FileTime lastModified(Path file) {
		try {
			// A deleted file gives null, which differs from the stored time and so triggers one
			// reload to an empty map.
			return file != null && Files.exists(file) ? Files.getLastModifiedTime(file) : null;
		} catch (IOException e) {
			return null;
		}
	}

	private static class CredentialCacheKey {
		private final String encodedHash;
		private final byte[] fingerprint;

		static CredentialCacheKey create(String encodedHash, char[] credentials) {
			// Without a password no key is built, so validate calls user.validate directly and
			// caches nothing.
			if (credentials == null) {
				return null;
			}
			// The password is UTF-8 encoded and fingerprinted with HMAC; both byte arrays are
			// zeroed afterwards, the fingerprint only after the constructor has copied it.
			ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(credentials));
			byte[] password = new byte[buffer.remaining()];
			buffer.get(password);
			try {
				Mac mac = Mac.getInstance(FINGERPRINT_ALGORITHM);
				mac.init(new SecretKeySpec(FINGERPRINT_KEY, FINGERPRINT_ALGORITHM));
				byte[] fingerprint = mac.doFinal(password);
				try {
					return new CredentialCacheKey(encodedHash, fingerprint);
				} finally {
					erase(fingerprint);
				}
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			} finally {
				erase(password);
			}
		}

		private static void erase(byte[] bytes) {
			Arrays.fill(bytes, (byte) 0);
		}

		private CredentialCacheKey(String encodedHash, byte[] fingerprint) {
			this.encodedHash = encodedHash;
			// A copy is required because create zeroes the array it passes in.
			this.fingerprint = Arrays.copyOf(fingerprint, fingerprint.length);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof CredentialCacheKey)) {
				return false;
			}
			CredentialCacheKey other = (CredentialCacheKey) obj;
			// Both the stored hash and the fingerprint must match, so the same password cached for
			// another hash is not reused.
			return encodedHash.equals(other.encodedHash) && Arrays.equals(fingerprint, other.fingerprint);
		}

		@Override
		public int hashCode() {
			return 31 * encodedHash.hashCode() + Arrays.hashCode(fingerprint);
		}
	}
}
