/*
 * Runs the JSON `q` filter and the pagination clauses against a five-row EMP table in a database
 * opened through OracleDataSource with the H2 folder property set to "mem". Each query goes
 * through the shared connection and the helper names(), which returns the ENAME column in row
 * order. filtered() turns a filter into SQL text plus bind values, and the pagination test builds
 * its binds from a synthetic request's query string.
 */
package oracle.dbtools.query.filtering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatementsProvider;
import oracle.dbtools.http.servlet.SyntheticRequest;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.query.filtering.impl.FilterSyntaxException;
import oracle.dbtools.query.filtering.impl.FilteredSQLQuery;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;
import oracle.dbtools.rest.resource.pagination.impl.PaginationProvider;
import oracle.jdbc.datasource.impl.OracleDataSource;

/**
 * The {@code q} filter and the pagination of resource queries, run on the stand-in database.
 */
class ClauseBuilderTest {
    /**
     * Opened once in data() and closed in close(); every helper runs its statement on it.
     */
    private static Connection conn;
    private static final JDBCStatements JDBC = new JDBCStatementsProvider(FallbackLog.log(), new TimeDuration(0, TimeUnit.SECONDS));
    /**
     * Base query that the filter and the pagination wrap; every expected name list below comes
     * from its five rows.
     */
    private static final String EMP = "select ename, sal from emp";

    @BeforeAll
    static void data() throws Exception {
        // Set before the data source is created, so that the connection it opens uses this H2
        // folder.
        System.setProperty(OracleDataSource.H2_FOLDER_PROPERTY, "mem");
        final OracleDataSource ds = new OracleDataSource();
        ds.setURL("jdbc:oracle:thin:@//localhost:1521/p013filter");
        conn = ds.getConnection("P013", "p013");
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("create table emp (ename varchar(20), sal number)");
            // Salaries chosen so each filter splits them: SMITH 800, WARD 1250, ALLEN 1600, JONES
            // 2975, KING 5000.
            stmt.execute("insert into emp values ('KING', 5000), ('SMITH', 800), ('ALLEN', 1600), ('WARD', 1250), ('JONES', 2975)");
        }
    }

    @AfterAll
    static void close() throws Exception {
        conn.close();
    }

    /**
     * Binds the map into the statement, then collects ENAME from each row in the order the query
     * returns them; try-with-resources closes both the query and the result set.
     */
    private static List<String> names(final oracle.dbtools.common.stmt.Statement stmt, final Map<String, ?> binds)
            throws Exception {
        final List<String> names = new ArrayList<>();
        try (BindableQuery query = JDBC.query(conn, stmt).bind(binds); ResultSet rs = query.executeQuery()) {
            while (rs.next()) {
                names.add(rs.getString("ename"));
            }
        }
        return names;
    }

    /**
     * ClauseBuilder parses the filter before any SQL runs; filterQuery(EMP) gives the SQL around
     * the base query and values() the binds it refers to.
     */
    private static List<String> filtered(final String filter) throws Exception {
        final FilteredSQLQuery query = new ClauseBuilder().filterQuery(filter);
        return names(Statements.getInstance().query().append(query.filterQuery(EMP)).build(), query.values());
    }

    @Test
    void filterSelectsAndOrdersRows() throws Exception {
        // sal > 1500 keeps KING 5000, JONES 2975 and ALLEN 1600, in that order because of the
        // descending sort.
        assertEquals(List.of("KING", "JONES", "ALLEN"),
                filtered("{\"sal\":{\"$gt\":1500},\"$orderby\":{\"sal\":\"desc\"}}"));
        assertEquals(List.of("SMITH", "WARD"),
                filtered("{\"$or\":[{\"ename\":\"SMITH\"},{\"ename\":{\"$like\":\"W%\"}}],\"$orderby\":{\"ename\":\"asc\"}}"));
        // Both bounds are included; 1250 and 1600 fall inside, and sorting by name gives ALLEN
        // before WARD.
        assertEquals(List.of("ALLEN", "WARD"), filtered("{\"sal\":{\"$between\":[1000,2000]},\"$orderby\":{\"ename\":\"asc\"}}"));
    }

    @Test
    void invalidFilterIsRejected() {
        // A key that carries SQL text is refused, as are an unknown operator and truncated JSON.
        assertThrows(FilterSyntaxException.class, () -> new ClauseBuilder().filterQuery("{\"sal) or (1=1\":1}"));
        assertThrows(FilterSyntaxException.class, () -> new ClauseBuilder().filterQuery("{\"sal\":{\"$nope\":1}}"));
        assertThrows(FilterSyntaxException.class, () -> new ClauseBuilder().filterQuery("{\"sal\":"));
    }

    @Test
    void pageOfQueryStartsAtTheOffsetAndTellsMoreRowsFollow() throws Exception {
        final PaginationProvider pagination = new PaginationProvider(10000);
        // Item-offset paging reads offset and limit from the request.
        final PaginationMetadataImpl paging = new PaginationMetadataImpl(25, PaginationStrategy.ITEM_OFFSET);
        final oracle.dbtools.common.stmt.Statement paged = pagination.paginate(
                Statements.getInstance().query().append(EMP + " order by sal").build(), paging);
        final SyntheticRequest request = new SyntheticRequest("GET", URI.create("http://localhost/ords"),
                "/emp/?offset=1&limit=2", new ByteArrayInputStream(new byte[0]));
        // Ordered by sal, offset=1 skips SMITH and limit=2 gives WARD and ALLEN; the query returns
        // one more row, JONES, which shows that more rows follow.
        final List<String> rows = names(paged, pagination.paginationParameters(paging, request));
        assertEquals(List.of("WARD", "ALLEN"), rows.subList(0, 2));
        assertEquals("JONES", rows.get(2));
        // a page of a page-numbered query: the rows of the page and one more
        final PaginationMetadataImpl pages = new PaginationMetadataImpl(25, PaginationStrategy.PAGE_OFFSET);
        // With page=1 and limit=1 the page starts after one row, so it holds WARD, followed by the
        // extra row ALLEN.
        final SyntheticRequest second = new SyntheticRequest("GET", URI.create("http://localhost/ords"),
                "/emp/?page=1&limit=1", new ByteArrayInputStream(new byte[0]));
        assertEquals(List.of("WARD", "ALLEN"), names(pagination.paginate(Statements.getInstance().query()
                .append(EMP + " order by sal").build(), pages), pagination.paginationParameters(pages, second)));
    }
}
