/*
 * Hands out connections from a pool kept in an atomically swapped RefreshState and rebuilds that
 * pool when a connection attempt fails in a way that points to stale configuration. getConnection
 * reads the current state and, on a qualifying SQLException, calls refresh, which under a lock
 * pulls the latest SecureConfiguration from the supplier, builds a new state and runs its load
 * task, then swaps it in with compareAndSet and closes the old state. Every accessor goes through
 * delegate(), so it reflects the most recent swap. Database tools connections always reload on
 * refresh, but after a failed reload they wait out a five second cooldown.
 */
package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.ConnectionPoolExceptions;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolException;

/**
 * A pool data source that can reload its pool when the configuration changes.
 */
public class RefreshablePoolDataSource extends PoolDataSourceThunk implements ConfiguredPoolDataSource {
	/**
	 * Method to load the latest dbtools pool configuration.
	 */
	private final Supplier<SecureConfiguration> confLoader;

	/**
	 * Counts successful swaps only; refreshes that find no change or fail leave it untouched.
	 */
	private final AtomicLong refreshCount;
	private final AtomicReference<RefreshState> refreshState;
	/**
	 * Earliest instant a database tools refresh may run again after a failed reload; null means no
	 * cooldown is pending.
	 */
	private final AtomicReference<Instant> nextDatabaseToolsRefreshAttempt;
	/**
	 * Serialises refresh so that at most one rebuild of the pool runs at a time.
	 */
	private final Object refreshLock;

	RefreshablePoolDataSource(Log log, ConfiguredPoolDataSource delegate,
			Supplier<SecureConfiguration> latestConfiguration, RefreshState initialState) {
		super(log, delegate);
		this.confLoader = latestConfiguration;
		this.refreshState = new AtomicReference<>(initialState);
		this.refreshCount = new AtomicLong();
		this.nextDatabaseToolsRefreshAttempt = new AtomicReference<>();
		this.refreshLock = new Object();
	}

	RefreshablePoolDataSource(Log log, Clock clock, ConfiguredPoolDataSource delegate,
			Supplier<SecureConfiguration> latestConfiguration, ConfiguredPoolDataSourceImplLoader loader) {
		// Wraps the implementation loader so that any reload uses the delegate's own pool
		// configuration.
		this(log, delegate, latestConfiguration, initialState(log, clock, delegate, new PoolLoader(null, loader, delegate)));
	}
	
	RefreshablePoolDataSource(Log log, Clock clock, ConfiguredPoolDataSource delegate,
			Supplier<SecureConfiguration> latestConfiguration,
			ConfiguredPoolDataSourceLoader<? extends ConfiguredPoolDataSource> loader) {
		this(log, delegate, latestConfiguration, initialState(log, clock, delegate, loader));
	}

	@Override
	public DatabasePoolConfiguration conf() {
		return this.delegate().conf();
	}

	@Override
	public ServiceCredentials credentials() {
		return this.delegate().credentials();
	}

	@Override
	public ConnectionDescriptor descriptor() {
		return this.delegate().descriptor();
	}

	@Override
	public Optional<OCIConnectionFactory> ociConnectionFactory() {
		return this.delegate().ociConnectionFactory();
	}

	@Override
	public Connection getConnection() throws SQLException {
		return this.getConnection(null, null, null);
	}

	@Override
	public Connection getConnection(Properties labels) throws SQLException {
		return this.getConnection(null, null, labels);
	}

	public Connection getConnection(String username, String password) throws SQLException {
		return this.getConnection(username, password, null);
	}

	@Override
	public Connection getConnection(String username, String password, Properties labels) throws SQLException {
		// The state is read once so that refresh can tell whether another thread has already
		// replaced it since this attempt began.
		final RefreshState current = this.refreshState.get();
		try {
			Connection conn = current.pool().getConnection(username, password, labels);
			return conn;
		} catch (SQLException e) {
			// refresh the pool and retry when the failure may come from stale configuration
			if (this.isInvalid(password != null, e)) {
				// Retries exactly once on whichever pool refresh returns; a failure on that retry
				// propagates to the caller.
				return this.refresh(current, e).getConnection(username, password, labels);
			}
			throw e;
		}
	}

	/**
	 * Returns true only when the UCP wrapper's root SQL cause maps to an error that may come from
	 * stale metadata. Network errors qualify only for database tools connections, and invalid
	 * credentials never do when the caller supplied a password.
	 */
	private boolean isInvalid(boolean hasPassword, SQLException e) { // NOSONAR
		final Throwable cause = e.getCause();
		if (cause instanceof UniversalConnectionPoolException) {
			final Throwable rootCause = SQLExceptions.getSQLExceptionRootCause(cause);
			if (rootCause instanceof SQLException) {
				final DataSourceIdentifier id = this.id();
				final ConnectionPoolException cpe = ConnectionPoolExceptions.from(id, null, rootCause);
				final ServiceUnavailableError error = cpe.error();
				final boolean databaseToolsConnUsed = isDatabaseToolsConnection();
				if (hasPassword && error.isInvalidCredentials()) { // NOSONAR
					return false;
				}
				return error.mayHaveStaleMetadata() && (databaseToolsConnUsed || !error.isNetException());
			}
		}
		return false;
	}

	@Override
	public boolean isValid() {
		return this.delegate().isValid();
	}

	/**
	 * Refreshes on demand; with no cause to rethrow, an unchanged or cooled-down refresh just
	 * keeps the current pool.
	 */
	public void refresh() throws SQLException {
		final RefreshState current = this.refreshState.get();
		this.refresh(current, null);
	}

	public long refreshCount() {
		return this.refreshCount.longValue();
	}

	@Override
	public UniversalConnectionPool universalConnectionPool() {
		return this.delegate().universalConnectionPool();
	}

	@Override
	protected ConfiguredPoolDataSource delegate() {
		// Every delegated call resolves the pool through the current state, so it follows the
		// latest successful refresh.
		return this.refreshState.get().pool();
	}

	private ConfiguredPoolDataSource refresh(RefreshState current, final SQLException refreshCause)
			throws SQLException {
		synchronized (this.refreshLock) {
			final RefreshState active = this.refreshState.get();
			// Another thread refreshed while this one waited on the lock, so its result is reused
			// rather than rebuilding again.
			if (active != current) { // NOSONAR
				return active.pool();
			}

			final boolean databaseToolsConnUsed = isDatabaseToolsConnection();
			// During the cooldown the original failure is rethrown, so the caller sees the real
			// error instead of a new reload attempt.
			if (databaseToolsConnUsed && !canAttemptDatabaseToolsRefresh(current)) {
				if (refreshCause != null) {
					throw refreshCause;
				}
				return current.pool();
			}

			// For database tools connections a new state is forced even when the configuration is
			// equal, so their pool is reloaded on every permitted refresh.
			final RefreshState latest = current.latest(this.confLoader, databaseToolsConnUsed);
			if (!latest.equals(current) || databaseToolsConnUsed) {
				final ConfiguredPoolDataSource updatedPool;
				try {
					// load must run before pool(); pool() waits on the state's FutureTask and
					// would block if the task had never been run.
					latest.load();
					updatedPool = latest.pool();
				} catch (RuntimeException refreshFailure) {
					if (databaseToolsConnUsed) {
						// A failed database tools reload pushes the next attempt five seconds out;
						// for example, a failure at 12:00:00 makes a refresh at 12:00:03 rethrow
						// its cause, while one at 12:00:05 may try again.
						delayNextDatabaseToolsRefresh(current);
					}
					throw refreshFailure;
				}
				// The old pool is closed only after the new state is published; if the swap loses,
				// the freshly built pool is closed instead, and the caller gets whichever pool is
				// active.
				if (this.refreshState.compareAndSet(current, latest)) {
					close(current);
					this.refreshCount.incrementAndGet();
					if (databaseToolsConnUsed) {
						resetDatabaseToolsRefreshDelay();
					}
					return updatedPool;
				}
				close(latest);
				return this.refreshState.get().pool();
			}
			// Configuration is unchanged, so the original failure is genuine and is rethrown
			// rather than retried.
			if (refreshCause != null) {
				throw refreshCause;
			}
			return current.pool();
		}
	}

	private boolean canAttemptDatabaseToolsRefresh(RefreshState current) {
		Instant nextAttempt = this.nextDatabaseToolsRefreshAttempt.get();
		// Allowed when no delay is set or the clock has reached the stored instant (the boundary
		// counts as allowed).
		return nextAttempt == null || !current.clock.instant().isBefore(nextAttempt);
	}

	private void delayNextDatabaseToolsRefresh(RefreshState current) {
		this.nextDatabaseToolsRefreshAttempt.set(current.clock.instant().plus(DATABASE_TOOLS_REFRESH_FAILURE_COOLDOWN));
	}

	private void resetDatabaseToolsRefreshDelay() {
		this.nextDatabaseToolsRefreshAttempt.set(null);
	}

	private boolean isDatabaseToolsConnection() {
		return "databaseToolsConnection".equals(this.conf().get("db.connectionType"));
	}

	private static RefreshState initialState(Log log, Clock clock, ConfiguredPoolDataSource delegate,
			ConfiguredPoolDataSourceLoader<? extends ConfiguredPoolDataSource> loader) {
		// The task is run right away, so pool() on the initial state returns the delegate without
		// waiting.
		FutureTask<ConfiguredPoolDataSource> task = new FutureTask<>(new InitialPoolDataSourceTask(delegate));
		task.run();
		RefreshState refreshState = new RefreshState(log, clock, loader, delegate.conf(), task);
		return refreshState;
	}

	private static final Duration DATABASE_TOOLS_REFRESH_FAILURE_COOLDOWN = Duration.ofSeconds(5);

	private static class InitialPoolDataSourceTask implements Callable<ConfiguredPoolDataSource> {
		private final ConfiguredPoolDataSource initial;

		InitialPoolDataSourceTask(ConfiguredPoolDataSource initial) {
			this.initial = initial;
		}

		@Override
		public ConfiguredPoolDataSource call() {
			return this.initial;
		}

	}

	/**
	 * Adapts the implementation loader to the ConfiguredPoolDataSourceLoader API; it is built with
	 * no configuration set.
	 */
	private static final class PoolLoader extends ConfiguredPoolDataSourceLoader<ConfiguredPoolDataSource> {
		private final ConfiguredPoolDataSource delegate;
		private final ConfiguredPoolDataSourceImplLoader loader;

		private PoolLoader(DatabasePoolConfigurations confs, ConfiguredPoolDataSourceImplLoader loader,
				ConfiguredPoolDataSource delegate) {
			super(confs);
			this.loader = loader;
			this.delegate = delegate;
		}

		@Override
		public ConfiguredPoolDataSource load(DatabasePoolConfiguration conf) throws ConnectionPoolException {
			return loader.load(conf);
		}

		// always this poolId/poolDS
		@Override
		public ConfiguredPoolDataSource load(DataSourceIdentifier id) throws ConnectionPoolException {
			// The identifier is ignored; reloading always rebuilds from the delegate's
			// configuration.
			return load(delegate.conf());
		}

	}

	private static class RefreshPoolDataSourceTask implements Callable<ConfiguredPoolDataSource> {
		private final transient Clock clock;
		private final transient ConfiguredPoolDataSource existing;
		private final SecureConfiguration latest;
		private final transient ConfiguredPoolDataSourceLoader<? extends ConfiguredPoolDataSource> loader;

		RefreshPoolDataSourceTask(Clock clock,
				ConfiguredPoolDataSourceLoader<? extends ConfiguredPoolDataSource> loader,
				ConfiguredPoolDataSource existing, SecureConfiguration latest) {
			this.clock = clock;
			this.loader = loader;
			this.existing = existing;
			this.latest = latest;
		}

		@Override
		public ConfiguredPoolDataSource call() throws Exception { // NOSONAR
			boolean databaseToolsConnUsed = "databaseToolsConnection".equals(this.existing.conf().get("db.connectionType"));
			// A reload happens when the configuration changed, the existing pool reports invalid,
			// or the connection is a database tools connection; otherwise the same pool instance
			// is returned.
			boolean changed = !this.existing.conf().equals(this.latest) || !this.existing.isValid() || databaseToolsConnUsed;
			if (changed) {
				final Instant now = this.clock.instant();
				// The new configuration copies the existing one, stamps its creation time from the
				// clock and replaces its secure settings with the latest ones.
				final DatabasePoolConfiguration newConf = this.existing.conf().modify().created(now).conf(this.latest)
						.build();
				// If the configuration is the same, we also try to refresh invalid pools.
				ConfiguredPoolDataSource updated = this.loader.load(newConf);
				return updated;
			}
			return this.existing;
		}

	}

	/**
	 * Pairs a secure configuration with the task that produces its pool. Equality and hashing use
	 * only the configuration, so two states built from equal settings compare equal even when
	 * their pools differ.
	 */
	private static class RefreshState implements AutoCloseable {
		private final transient Clock clock;
		private final SecureConfiguration conf;
		private final transient ConfiguredPoolDataSourceLoader<? extends ConfiguredPoolDataSource> loader;
		private final transient FutureTask<ConfiguredPoolDataSource> loaderTask;
		private final transient Log log;

		RefreshState(Log log, Clock clock,
				ConfiguredPoolDataSourceLoader<? extends ConfiguredPoolDataSource> loader, SecureConfiguration conf,
				FutureTask<ConfiguredPoolDataSource> loaderTask) {
			this.log = log;
			this.clock = clock;
			this.loader = loader;
			this.conf = conf;
			this.loaderTask = loaderTask;
		}

		@Override
		public void close() throws Exception {
			Closeables.close(pool());
		}

		@Override
		public boolean equals(Object obj) { // NOSONAR: Comparing the contents, not the instances.
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof RefreshState)) {
				return false;
			}
			RefreshState other = (RefreshState) obj;
			if (this.conf == null) {
				if (other.conf != null) {
					return false;
				}
			} else if (!this.conf.equals(other.conf)) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (this.conf == null ? 0 : this.conf.hashCode());
			return result;
		}

		@Override
		public String toString() {
			return this.conf.toString();
		}

		/**
		 * Reuses this state when nothing changed and refresh is not forced; otherwise the new
		 * state's task builds from this state's pool, which must therefore already be loaded.
		 */
		public RefreshState latest(Supplier<SecureConfiguration> confLoader, boolean forceRefresh) {
			final SecureConfiguration latest = confLoader.get();
			if (forceRefresh || !this.conf.equals(latest)) {
				return new RefreshState(this.log, this.clock, this.loader, latest,
						new FutureTask<>(new RefreshPoolDataSourceTask(this.clock, this.loader, pool(), latest)));
			} else {
				return this;
			}
		}

		public void load() {
			this.loaderTask.run();
		}

		/**
		 * Waits for the load task. An interrupt restores the thread's flag, and a failed load
		 * surfaces as an IllegalStateException, which refresh catches as a RuntimeException.
		 */
		ConfiguredPoolDataSource pool() {
			try {
				return this.loaderTask.get();
			} catch (InterruptedException | ExecutionException e) {
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				this.log.warning(e);
				throw new IllegalStateException(e);
			}

		}
	}

}
