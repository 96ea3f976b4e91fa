/*
 * Builds JDBC statement wrappers: call and query encode a Statement to SQL, prepare it on the
 * given connection, apply the configured query timeout and wrap the result in a bindable object,
 * while batch text and existing PreparedStatements are wrapped without a connection. The timeout
 * is fixed at construction and only read afterwards.
 */
package oracle.dbtools.common.stmt.jdbc;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.immutables.Maps;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * {@link JDBCStatements} service factory.
 * <p>
 * Thread-safe
 * 
 */
@Provides
public class JDBCStatementsProvider implements JDBCStatements {

	private final transient Log log;
	private final Maps maps;
	private final int statementTimeout;

	@Inject
	public JDBCStatementsProvider(Log log, @Named("jdbc.statementTimeout") TimeDuration statementTimeout) {
		this.log = log;
		// Converted to seconds and narrowed to int because setQueryTimeout takes seconds; a
		// negative result means no timeout is set (see configureStatement).
		this.statementTimeout = (int) statementTimeout.convertTo(TimeUnit.SECONDS);
		this.maps = Immutables.maps();
	}

	@Override
	public JDBCBatchStatements batchStatements(CharSequence text) {
		return new JDBCBatchStatementsImpl.Builder().append(text).build();
	}

	@Override
	public BindableCall call(Connection conn, Statement stmt) throws SQLException {
		PreparedStatement cStmt = prepareCall(conn, stmt);

		return new BindableCallImpl(log, cStmt, stmt, maps);
	}

	@Override
	public BindableQuery query(Connection conn, Statement stmt) throws SQLException {
		PreparedStatement pStmt = prepareQuery(conn, stmt);
		return new BindableQueryImpl(pStmt, stmt);
	}

	@Override
	public QueryStatement query(PreparedStatement stmt) {
		// Wraps the caller's statement as it is, so no timeout is applied here.
		return new QueryStatementAdapter(stmt);
	}

	private PreparedStatement prepareCall(Connection conn, String sql, String... generatedColumns) throws SQLException {
		PreparedStatement stmt = null;

		// Without generated columns a callable statement is prepared; with them, prepareStatement
		// is used with the column names so generated keys can be read back.
		if (NullOrEmpty.nullOrEmpty(generatedColumns)) {
			stmt = conn.prepareCall(sql);
		} else {
			stmt = conn.prepareStatement(sql, generatedColumns);
		}

		return configureStatement(stmt);
	}

	private PreparedStatement prepareCall(Connection conn, Statement stmt) throws SQLException {
		String sql = Statement.encode(stmt);
		// The iterable is walked twice, once to size the array and once to fill it, because the
		// JDBC overload needs a String array.
		int size = Iterables.size(stmt.generatedColumns());
		String[] generatedColumns = new String[size];
		int i = 0;
		for (String generatedColumn : stmt.generatedColumns()) {
			generatedColumns[i] = generatedColumn;
			i++;
		}
		PreparedStatement cStmt = prepareCall(conn, sql, generatedColumns);

		return cStmt;
	}

	private PreparedStatement prepareQuery(Connection conn, Statement stmt) throws SQLException {
		return configureStatement(conn.prepareStatement(Statement.encode(stmt)));
	}

	private PreparedStatement configureStatement(PreparedStatement stmt) throws SQLException {
		// Zero is still passed on, which JDBC treats as no limit; only negative values skip the
		// call.
		if (statementTimeout >= 0) {
			stmt.setQueryTimeout(statementTimeout);
		}

		return stmt;
	}

}
