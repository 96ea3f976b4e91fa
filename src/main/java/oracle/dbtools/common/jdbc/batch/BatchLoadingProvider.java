package oracle.dbtools.common.jdbc.batch;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.config.db.DatabaseConstants;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Loads rows into the database in batches: the values of each row are bound to a statement (an
 * insert), the rows of a batch are sent together, and the work is committed every so many batches
 * and at the end. A batch the database refuses is undone and its rows are sent one at a time, so
 * that each refused row is counted and reported. The load stops, undoing what was not committed,
 * when more rows are refused than allowed: the limit of the load, at most
 * {@code db.batchload.errorsMax}; no limit when neither is given.
 */
@Provides
public class BatchLoadingProvider {
    private final JDBCStatements jdbc;
    private final Long errorsMax;

    @Inject
    public BatchLoadingProvider(final JDBCStatements jdbc, final SecureConfiguration conf) {
        this.jdbc = jdbc;
        final String max = conf.get(DatabaseConstants.DB_BATCH_LOAD_ERRORS_MAX);
        // Absent or blank means the server sets no limit of its own. A value that is not a whole
        // number throws here, when the provider is constructed.
        this.errorsMax = max == null || max.isBlank() ? null : Long.valueOf(max.trim());
    }

    /**
     * @param conn the connection to load through
     * @param stmt the statement each row is bound to
     * @param rows the values of each row, by parameter name
     * @param batchRows the number of rows of a batch
     * @param batchesPerCommit the number of batches between commits
     * @param errors the number of refused rows the load allows, null for no limit of its own
     * @return the outcome of the load
     * @throws SQLException if the work cannot be committed or undone
     */
    public Result load(final Connection conn, final Statement stmt, final Iterator<? extends Map<String, ?>> rows,
            final int batchRows, final int batchesPerCommit, final Long errors) throws SQLException {
        // the load commits its work itself
        final boolean autoCommit = conn.getAutoCommit();
        conn.setAutoCommit(false);
        try {
            // Sizes below 1 are raised to 1. A batch size of 0 would never take a row from the
            // iterator and would loop forever, and 0 batches per commit would divide by zero.
            return batches(conn, stmt, rows, Math.max(batchRows, 1), Math.max(batchesPerCommit, 1), errors);
        } catch (final Throwable e) {
            // undo what was not committed before auto-commit is restored
            try {
                conn.rollback();
            } catch (final SQLException r) {
                e.addSuppressed(r);
            }
            throw e;
        } finally {
            // This runs on success and on failure, after any rollback, so the caller gets the
            // connection back in its original mode.
            conn.setAutoCommit(autoCommit);
        }
    }

    private Result batches(final Connection conn, final Statement stmt, final Iterator<? extends Map<String, ?>> rows,
            final int batchRows, final int batchesPerCommit, final Long errors) throws SQLException {
        // The stricter limit wins: the caller's limit, capped at the server's. E.g. errors 50 with
        // errorsMax 10 allows 10, null with errorsMax 10 allows 10, and null with no errorsMax
        // allows any number.
        Long allowed = errors == null ? errorsMax : errors;
        if (errorsMax != null && allowed > errorsMax) {
            allowed = errorsMax;
        }
        final List<String> messages = new ArrayList<>();
        final List<Map<String, ?>> batch = new ArrayList<>();
        // row counts the rows of earlier batches, so row + i + 1 is the 1-based number of a row
        // within the whole load.
        long row = 0;
        long loaded = 0;
        // This lags behind loaded until a commit, and is all that remains when the load stops.
        long committed = 0;
        int batches = 0;
        while (rows.hasNext()) {
            batch.clear();
            while (rows.hasNext() && batch.size() < batchRows) {
                batch.add(rows.next());
            }
            // The savepoint lets a refused batch be undone without losing earlier batches that are
            // not yet committed.
            final Savepoint savepoint = conn.setSavepoint();
            try (BindableCall call = jdbc.call(conn, stmt)) {
                for (final Map<String, ?> values : batch) {
                    call.bind(values);
                    call.batch();
                }
                call.execute();
                loaded += batch.size();
            } catch (final SQLException | RuntimeException refused) {
                // Whatever the batch wrote is undone, then each row is retried alone so that each
                // refused row gets its own message.
                conn.rollback(savepoint);
                for (int i = 0; i < batch.size(); i++) {
                    try (BindableCall call = jdbc.call(conn, stmt)) {
                        call.bind(batch.get(i));
                        call.execute();
                        loaded++;
                    } catch (final SQLException | RuntimeException e) {
                        messages.add("Row " + (row + i + 1) + ": " + e.getMessage());
                        // The load stops when the limit is exceeded, not when it is reached: with
                        // allowed 3, the fourth refused row stops it, and with allowed 0 the first
                        // one does. The rollback drops everything since the last commit, so only
                        // committed rows are reported.
                        if (allowed != null && messages.size() > allowed) {
                            conn.rollback();
                            return new Result(row + i + 1, messages, committed, false);
                        }
                    }
                }
            }
            row += batch.size();
            // E.g. with batchesPerCommit 3, commits happen after batches 3, 6, 9 and so on.
            if (++batches % batchesPerCommit == 0) {
                conn.commit();
                committed = loaded;
            }
        }
        // This commits the rows loaded since the last periodic commit. An empty iterator still
        // commits and reports 0 rows.
        conn.commit();
        return new Result(row, messages, loaded, true);
    }

    /**
     * The outcome of a load.
     * @param processed the number of rows read, loaded or refused
     * @param errors the messages of the refused rows
     * @param committed the number of rows loaded and committed
     * @param completed false when the load stopped because too many rows were refused
     */
    public record Result(long processed, List<String> errors, long committed, boolean completed) {
    }
}
