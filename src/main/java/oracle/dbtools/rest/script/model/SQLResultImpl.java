/*
 * Holds the outcome of one command, built through Builder, whose values the private constructor
 * copies into final fields. A set throwable always makes the result FAILED, whatever state the
 * builder was given. getCallResult wraps the bound call results so that each OUT value is
 * converted by the data type of the call's parameter of that name. close releases the rows and
 * then their owner, so a caller that reads the result set must do so before closing.
 */
package oracle.dbtools.rest.script.model;

import java.sql.ResultSet;

import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.raptor.datatypes.DataType;

/**
 * What running a command gave. A result that holds a failure is {@link ResultState#FAILED}.
 */
public final class SQLResultImpl implements SQLResult {
    private final Throwable throwable;
    private final int[] dmlResults;
    private final ResultState resultState;
    private final AutoCloseable resultOwner;
    private final ResultSet resultSet;
    private final PaginationState paginationState;
    private final BindableCallResults callResults;

    private SQLResultImpl(final Builder b) {
        this.throwable = b.throwable;
        this.dmlResults = b.dmlResults;
        // A throwable wins over the builder's state: resultState(SUCCESSFUL) plus throwable(e)
        // gives FAILED, while resultState(FAILED) with no throwable stays FAILED and getThrowable
        // returns null.
        this.resultState = b.throwable != null ? ResultState.FAILED : b.resultState;
        this.resultOwner = b.resultOwner;
        this.resultSet = b.resultSet;
        this.paginationState = b.paginationState;
        this.callResults = b.callResults;
    }

    @Override
    public ResultState getResultState() {
        return resultState;
    }

    @Override
    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public ResultSet getResultSet() {
        return resultSet;
    }

    @Override
    public PaginationState getPaginationState() {
        return paginationState;
    }

    @Override
    public CallResult getCallResult() {
        // Results of queries or DML carry no call results, so they give null here rather than an
        // empty lookup.
        if (callResults == null) {
            return null;
        }
        // Each get reads callResults when it is called, not when this wrapper is made, so values
        // come from the live call results.
        return name -> {
            final Object value = callResults.get(name);
            final DataType type = callResults.call().statement().parameter(name).datatype();
            // A name gives null either when the call gave no value or when its parameter has no
            // data type; otherwise the raw value is wrapped by that type.
            return value == null || type == null ? null : type.getDataValue(value);
        };
    }

    @Override
    public int[] getDMLResults() {
        return dmlResults;
    }

    /**
     * Closes the rows, then the statement or call that gave them.
     */
    @Override
    public void close() {
        // The result set is passed before its owner so the rows are closed before the statement or
        // call that produced them.
        Closeables.close(resultSet, resultOwner);
    }

    /**
     * Builds a {@link SQLResultImpl}.
     */
    public static final class Builder {
        private Throwable throwable;
        private int[] dmlResults;
        /**
         * Defaults to SUCCESSFUL, so a builder given no state and no throwable builds a successful
         * result.
         */
        private ResultState resultState = ResultState.SUCCESSFUL;
        private AutoCloseable resultOwner;
        private ResultSet resultSet;
        private PaginationState paginationState;
        private BindableCallResults callResults;

        public Builder throwable(final Throwable throwable) {
            this.throwable = throwable;
            return this;
        }

        public Builder dmlResults(final int[] dmlResults) {
            this.dmlResults = dmlResults;
            return this;
        }

        public Builder resultState(final ResultState resultState) {
            this.resultState = resultState;
            return this;
        }

        public Builder resultOwner(final AutoCloseable resultOwner) {
            this.resultOwner = resultOwner;
            return this;
        }

        public Builder resultSet(final ResultSet resultSet) {
            this.resultSet = resultSet;
            return this;
        }

        public Builder paginationState(final PaginationState paginationState) {
            this.paginationState = paginationState;
            return this;
        }

        public Builder callResults(final BindableCallResults callResults) {
            this.callResults = callResults;
            return this;
        }

        /**
         * Each call builds a new result from the builder's current values, so one builder can give
         * several results.
         */
        public SQLResult build() {
            return new SQLResultImpl(this);
        }
    }
}
