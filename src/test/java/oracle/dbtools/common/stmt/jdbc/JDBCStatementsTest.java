/*
 * Checks JDBCStatements: values bound by parameter name and converted to each declared parameter
 * type, vector text parsing, batching, and finding binds outside literals and comments. One
 * connection is opened in @BeforeAll and closed in @AfterAll. Each test creates its own table on
 * it, so no two tests touch the same rows.
 */
package oracle.dbtools.common.stmt.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.raptor.datatypes.DataType;

/**
 * Statements bound by name and the binders' type coercion, over the database stand-in.
 */
class JDBCStatementsTest {
    /**
     * An enum value is stored as its name, so Kind.LARGE reads back as "LARGE".
     */
    enum Kind {
        SMALL, LARGE
    }

    private static Connection conn;
    private static final Statements STMTS = Statements.getInstance();
    /**
     * A single provider is used for every statement in the class.
     */
    private static final JDBCStatements JDBC = new JDBCStatementsProvider(FallbackLog.log(), new TimeDuration(5, TimeUnit.SECONDS));

    @BeforeAll
    static void connect() throws SQLException {
        System.setProperty("stubs.h2.dir", "mem");
        final oracle.jdbc.datasource.impl.OracleDataSource ds = new oracle.jdbc.datasource.impl.OracleDataSource();
        ds.setURL("jdbc:oracle:thin:@//localhost:1521/stmts007");
        ds.setUser("APP");
        ds.setPassword("app");
        conn = ds.getConnection();
        try (java.sql.Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE TABLE items (id NUMBER, flag BOOLEAN, n NUMBER, kind VARCHAR2(10), doc CLOB, data BLOB,"
                    + " note VARCHAR2(40), tags VARCHAR(20) ARRAY)");
        }
    }

    @AfterAll
    static void close() throws SQLException {
        conn.close();
    }

    @Test
    void valuesAreBoundByNameAndCoercedToTheParameterTypes() throws SQLException {
        // The ":ignored" after "--" is in a comment and is not a parameter. note is used but not
        // declared, so its value is bound as given.
        final Statement insert = STMTS.call()
                .append("insert into items (id, flag, n, kind, doc, data, note, tags)"
                        + " values (:id, :flag, :n, :kind, :doc, :data, :note, :tags) -- :ignored")
                .parameter("id", BigInteger.class).parameter("flag", Boolean.class).parameter("n", Integer.class)
                .parameter("kind", Kind.class).parameter("doc", java.io.Reader.class).parameter("data", java.io.InputStream.class)
                .parameter("tags", String[].class).build();
        final Map<String, Object> values = new HashMap<>();
        // The key is upper case while the parameter is ":id", so names match regardless of case.
        values.put("ID", BigInteger.valueOf(7));
        // The values are crossed on purpose: 5 goes to a Boolean parameter and reads back true,
        // and TRUE goes to an Integer parameter and reads back 1.
        values.put("flag", 5);
        values.put("n", Boolean.TRUE);
        values.put("kind", Kind.LARGE);
        values.put("doc", new StringReader("a clob"));
        values.put("data", new ByteArrayInputStream(new byte[] {1, 2}));
        // The ":x" inside this value is data, not a bind.
        values.put("note", "undeclared ':x'");
        // An Object[] goes to the String[] parameter and is bound as an array, read back as {"a",
        // "b"}.
        values.put("tags", new Object[] {"a", "b"});
        try (BindableCall call = JDBC.call(conn, insert)) {
            call.bind(values);
            call.execute();
        }

        final Statement select = STMTS.query().append("select flag, n, kind, doc, data, note, tags from items where id = :id")
                .parameter("id", BigDecimal.class).build();
        // The string "7" is converted to BigDecimal, so it finds the row whose id was bound from
        // BigInteger 7.
        try (BindableQuery query = JDBC.query(conn, select).bind(Map.of("id", "7")); ResultSet rs = query.executeQuery()) {
            assertTrue(rs.next());
            assertTrue(rs.getBoolean("flag"));
            assertEquals(1, rs.getInt("n"));
            assertEquals("LARGE", rs.getString("kind"));
            assertEquals("a clob", rs.getString("doc"));
            assertArrayEquals(new byte[] {1, 2}, rs.getBytes("data"));
            assertEquals("undeclared ':x'", rs.getString("note"));
            assertArrayEquals(new Object[] {"a", "b"}, (Object[]) rs.getArray("tags").getArray());
            assertFalse(rs.next());
        }
    }

    @Test
    void vectorTextIsBoundAsAVectorOfTheDeclaredFormat() throws SQLException {
        try (java.sql.Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE TABLE vecs (v VARCHAR(100))");
        }
        // The data type is built from its type text, which sets the format used to parse the bound
        // value, though the column itself is text.
        final DataType vector = JDBCDataTypeFactory.getInstance().getDataType(conn, "VECTOR(3,FLOAT32)");
        final Statement insert = STMTS.call().append("insert into vecs (v) values (:v)").parameter("v", vector, ParameterAccess.IN)
                .build();
        try (BindableCall call = JDBC.call(conn, insert)) {
            // "[1.5, 2, 3]" parses into three numbers. "one,two" cannot be parsed, so bind throws
            // VectorBindException before any execute.
            call.bind(Map.of("v", "[1.5, 2, 3]"));
            call.execute();
            assertThrows(BindableBase.VectorBindException.class, () -> call.bind(Map.of("v", "one,two")));
        }
        try (java.sql.Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("select v from vecs")) {
            assertTrue(rs.next());
            // Numbers are written back with a decimal part, and spaces are removed before
            // comparing.
            assertEquals("[1.5,2.0,3.0]", rs.getString(1).replace(" ", ""));
        }
    }

    @Test
    void callRunsAloneAfterABatch() throws SQLException {
        try (java.sql.Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE TABLE runs (n NUMBER)");
        }
        final Statement insert = STMTS.call().append("insert into runs (n) values (:n)").parameter("n", Integer.class).build();
        try (BindableCall call = JDBC.call(conn, insert)) {
            // Rows 1 and 2 are queued. The first execute runs the queue without adding the bound 2
            // again, and the second runs 3 alone. That gives 1+2+3 = 6 and not 8.
            call.bind(Map.of("n", 1));
            call.batch();
            call.bind(Map.of("n", 2));
            call.batch();
            call.execute();
            call.bind(Map.of("n", 3));
            call.execute();
        }
        try (java.sql.Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("select sum(n) from runs")) {
            assertTrue(rs.next());
            assertEquals(6, rs.getInt(1));
        }
    }

    @Test
    void bindsInsideLiteralsAndCommentsAreText() {
        final Statement stmt = STMTS.query().append("select ':a', q'[:b]', \":c\" /* :d */ from dual where x = :e -- :f").build();
        // Only ":e" becomes "?". Binds in a single-quoted literal, a q'[...]' literal, a
        // double-quoted identifier, a block comment or a line comment stay as text.
        assertEquals("select ':a', q'[:b]', \":c\" /* :d */ from dual where x = ? -- :f", Statement.encode(stmt));
        // "E" matches ":e" because the lookup ignores case, and "a" does not match because ':a' is
        // inside a literal.
        assertTrue(stmt.usesParameter("E"));
        assertFalse(stmt.usesParameter("a"));
    }
}
