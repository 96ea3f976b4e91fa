/*
 * Decides whether a request whose user agent contains one of two crawler tokens may reach an APEX
 * application, using per-application settings read from an ORDS metadata table. allowed runs the
 * cheap checks first and touches the database only for a matching agent with a connection, a
 * target and a recognized application URL. Settings are cached per URL mapping target in a
 * Caffeine cache. Each entry is a CachedSnapshot that reloads through load once older than the
 * freshness window, with one thread reloading at a time. Failures fall back to an earlier snapshot
 * or to the empty one, which allows everything.
 */
package oracle.dbtools.apex;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

@Provides
@ApplicationScoped
public class ApexBotPolicy {

	private final Log log;
	private final Cache<URLMappingTargetIdentifier, CachedSnapshot> cache;
	private final long snapshotFreshnessNanos;
	private final LongSupplier ticker;

	@Inject
	public ApexBotPolicy(Log log) {
		// Targets unused for 60 minutes are evicted, and a loaded snapshot stays fresh for 10
		// minutes.
		this(log, Caffeine.newBuilder().expireAfterAccess(60, TimeUnit.MINUTES).build(),
				TimeUnit.MINUTES.toNanos(10L), System::nanoTime);
	}

	public boolean allowed(HttpServletRequest request, Connection conn,
			URLMappingTargetIdentifier targetIdentifier ) {
		// Non-matching agents, missing context and unrecognized URLs are all allowed without
		// querying the database.
		if (!isBlockedBot(request.getHeader("user-agent"))) {
			return true;
		}
		if (conn == null || targetIdentifier == null) {
			return true;
		}
		Optional<ApexApplicationRequest> application = ApexApplicationRequest.from(request);
		if (application.isEmpty()) {
			return true;
		}
		ApexBotPolicySnapshot snapshot = snapshot(conn, targetIdentifier);
		return snapshot.allows(application.get());
	}

	/**
	 * Takes an explicit cache, freshness window and clock; the clock must give nanoTime-style
	 * readings, since only differences between them are compared.
	 */
	ApexBotPolicy(Log log, Cache<URLMappingTargetIdentifier, CachedSnapshot> cache,
			long snapshotFreshnessNanos, LongSupplier ticker) {
		this.log = log;
		this.cache = cache;
		this.snapshotFreshnessNanos = snapshotFreshnessNanos;
		this.ticker = ticker;
	}

	ApexBotPolicy(Log log, long snapshotFreshnessNanos, LongSupplier ticker) {
		this(log, Caffeine.newBuilder().expireAfterAccess(60, TimeUnit.MINUTES).build(),
				snapshotFreshnessNanos, ticker);
	}

	private ApexBotPolicySnapshot snapshot(Connection conn, URLMappingTargetIdentifier targetIdentifier) {
		try {
			// The loader receives the caller's connection, which load uses for one statement but
			// does not close.
			return cache.get(targetIdentifier, key -> new CachedSnapshot()).snapshot(
					conn, this::load, snapshotFreshnessNanos, ticker);
		} catch (RuntimeException e) {
			// Any runtime failure degrades to EMPTY, so the request is allowed rather than
			// rejected.
			log.warning("Unable to read APEX bot policy: " + e.getMessage());
			return ApexBotPolicySnapshot.EMPTY;
		}
	}

	private ApexBotPolicySnapshot load(Connection conn) {
		// Each row can feed both maps; a later row with the same id, or the same upper-cased
		// workspace and alias, overwrites an earlier one.
		Map<Long, Boolean> byApplicationId = new HashMap<>();
		Map<ApexApplicationRequest, Boolean> byWorkspaceAndAlias = new HashMap<>();
		try (PreparedStatement stmt = conn.prepareStatement(APEX_APP_CONFIG_QUERY);
				ResultSet rs = stmt.executeQuery()) {
			while (rs.next()) {
				boolean allowBots = allowsBots(rs.getString("allow_bots"));
				long applicationId = rs.getLong("application_id");
				// wasNull reports on the last column read, so it must follow getLong directly;
				// otherwise a null id would be stored as 0.
				if (!rs.wasNull()) {
					byApplicationId.put(applicationId, allowBots);
				}
				String workspacePathPrefix = rs.getString("workspace_path_prefix");
				String applicationAlias = rs.getString("application_alias");
				if (workspacePathPrefix != null && applicationAlias != null) {
					byWorkspaceAndAlias.put(ApexApplicationRequest.byWorkspaceAndAlias(workspacePathPrefix,
							applicationAlias), allowBots);
				}
			}
		} catch (SQLException e) {
			log.warning("Unable to read ORDS_METADATA.APEX_WWV_FLOW_ORDS_APP_CONFIG: " + e.getMessage());
			// Null tells CachedSnapshot to keep its previous snapshot and retry on the next call.
			return null;
		}
		return new ApexBotPolicySnapshot(byApplicationId, byWorkspaceAndAlias);
	}

	private static boolean isBlockedBot(String userAgent) {
		// Case-sensitive substring match; a missing header never matches.
		return userAgent != null
				&& (userAgent.contains("GPTBot") || userAgent.contains("ClaudeBot"));
	}

	private static boolean allowsBots(String value) {
		if (value == null) {
			return false;
		}
		// Example: " yes " gives true, while N, null or any other text gives false.
		String normalized = value.trim().toUpperCase(Locale.ROOT);
		return "Y".equals(normalized) || "YES".equals(normalized) || "TRUE".equals(normalized)
				|| "1".equals(normalized);
	}

	private static final String APEX_APP_CONFIG_QUERY =
			"select application_id, application_alias, workspace_path_prefix, allow_bots" +
					" from ORDS_METADATA.APEX_WWV_FLOW_ORDS_APP_CONFIG";

	private static final class CachedSnapshot {
		ApexBotPolicySnapshot snapshot(Connection conn, SnapshotLoader loader, long freshnessNanos,
				LongSupplier ticker) {
			long now = ticker.getAsLong();
			ApexBotPolicySnapshot current = snapshot;
			// Comparing the difference rather than absolute readings stays correct if nanoTime
			// wraps. Example with a 10 minute window: loaded at 0, a call at 9 minutes returns the
			// cached snapshot and a call at 10 minutes reloads.
			if (current != null && now - loadedAtNanos < freshnessNanos) {
				return current;
			}
			// Only the thread that flips the flag reloads; concurrent callers get the stale
			// snapshot, or EMPTY before the first load, instead of waiting.
			if (!refreshing.compareAndSet(false, true)) {
				return current == null ? ApexBotPolicySnapshot.EMPTY : current;
			}
			try {
				ApexBotPolicySnapshot refreshed = loader.load(conn);
				if (refreshed == null) {
					// A failed load leaves loadedAtNanos untouched, so the next call tries again.
					return current == null ? ApexBotPolicySnapshot.EMPTY : current;
				}
				snapshot = refreshed;
				loadedAtNanos = ticker.getAsLong();
				return refreshed;
			} finally {
				// Cleared even when the loader throws, so later calls can still refresh.
				refreshing.set(false);
			}
		}

		private volatile ApexBotPolicySnapshot snapshot;
		private volatile long loadedAtNanos;
		private final AtomicBoolean refreshing = new AtomicBoolean();
	}

	@FunctionalInterface
	private interface SnapshotLoader {
		ApexBotPolicySnapshot load(Connection conn);
	}
}
