/*
 * Holds one parsed command of a request with its number there, fixed once made; callers get one
 * only through Builder, setting the number with stmtCount before build, else it is 1.
 */
package oracle.dbtools.rest.script.model;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;

/**
 * A command of a request.
 */
public final class SQLCmdImpl implements SQLCmd {
    private final ISQLCommand command;
    private final int stmtCount;

    /**
     * Private, so each instance comes from Builder.build.
     */
    private SQLCmdImpl(final ISQLCommand command, final int stmtCount) {
        this.command = command;
        this.stmtCount = stmtCount;
    }

    @Override
    public ISQLCommand getSQLCommand() {
        return command;
    }

    @Override
    public int getStmtCount() {
        return stmtCount;
    }

    /**
     * Builds a {@link SQLCmdImpl}.
     */
    public static final class Builder {
        private final ISQLCommand command;
        /**
         * Defaults to 1, the number of a request's first command.
         */
        private int stmtCount = 1;

        public Builder(final ISQLCommand command) {
            this.command = command;
        }

        public Builder stmtCount(final int stmtCount) {
            this.stmtCount = stmtCount;
            return this;
        }

        public SQLCmd build() {
            return new SQLCmdImpl(command, stmtCount);
        }
    }
}
