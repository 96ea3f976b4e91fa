/*
 * Splits text into separate SQL statements and runs them as one JDBC batch. The builder collects
 * text, and build cuts it at each semicolon outside literals and comments, trims each piece and
 * drops empty ones. execute adds every piece to one plain statement and returns the driver's
 * update counts.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.stmt.LiteralTextFilter;

/**
 * Statements separated by {@code ;} (outside literals and comments), run as one batch.
 */
final class JDBCBatchStatementsImpl implements JDBCBatchStatements {
    private final List<String> statements;

    private JDBCBatchStatementsImpl(final List<String> statements) {
        this.statements = statements;
    }

    @Override
    public int[] execute(final Connection conn) throws SQLException {
        // The plain statement is closed whether the batch finishes or fails.
        try (Statement stmt = conn.createStatement()) {
            for (final String sql : statements) {
                stmt.addBatch(sql);
            }
            return stmt.executeBatch();
        }
    }

    /**
     * Builds a {@link JDBCBatchStatementsImpl}.
     */
    static final class Builder {
        private final StringBuilder text = new StringBuilder();

        Builder append(final CharSequence text) {
            this.text.append(text);
            return this;
        }

        JDBCBatchStatementsImpl build() {
            final List<String> statements = new ArrayList<>();
            final StringBuilder current = new StringBuilder();
            final LiteralTextFilter tokens = new LiteralTextFilter(text, true);
            while (tokens.hasNext()) {
                final LiteralTextFilter.TextToken token = tokens.next();
                // Literal and comment tokens are copied whole, so a semicolon inside a string such
                // as 'a;b' does not split the statement.
                if (token.type() != LiteralTextFilter.TokenType.TEXT) {
                    current.append(token.text());
                    continue;
                }
                final CharSequence t = token.text();
                for (int i = 0; i < t.length(); i++) {
                    if (t.charAt(i) == ';') {
                        // The semicolon itself is dropped: for "a; ;b" the pieces are "a" and "b",
                        // and the blank one is skipped.
                        add(statements, current);
                    } else {
                        current.append(t.charAt(i));
                    }
                }
            }
            // Text after the last semicolon still forms a statement.
            add(statements, current);
            return new JDBCBatchStatementsImpl(statements);
        }

        private static void add(final List<String> statements, final StringBuilder current) {
            final String sql = current.toString().trim();
            if (!sql.isEmpty()) {
                statements.add(sql);
            }
            current.setLength(0);
        }
    }
}
