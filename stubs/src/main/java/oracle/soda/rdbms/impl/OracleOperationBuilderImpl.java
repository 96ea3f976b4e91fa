/*
 * Stand-in for the document store library (see OracleDatabaseImpl): selects the documents of a
 * collection by key, key range and filter, and reads or writes them. Keys are selected in SQL;
 * the filter, order by and projection are applied to the documents read (QueryByExample).
 */
package oracle.soda.rdbms.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.driver.json.tree.JsonTree;
import oracle.json.parser.ExternalOperatorProvider;
import oracle.json.util.Pair;
import oracle.soda.OracleCursor;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.OracleOperationBuilder;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonValue;

public class OracleOperationBuilderImpl implements OracleOperationBuilder {

    /**
     * The plan of a query: the plan text, the SQL and its id.
     */
    public static final class ExplainResult {
        private final String plan;
        private final String sql;
        private final String sqlId;

        ExplainResult(String plan, String sql, String sqlId) {
            this.plan = plan;
            this.sql = sql;
            this.sqlId = sqlId;
        }

        public String plan() {
            return plan;
        }

        public String sql() {
            return sql;
        }

        public String sqlId() {
            return sqlId;
        }
    }

    private final OracleCollectionImpl coll;
    private String key;
    private String startKey;
    private boolean ascending = true;
    private boolean inclusive;
    private OracleDocument filter;
    private OracleDocument projection;
    private ExternalOperatorProvider provider;
    private long skip;
    private int limit = -1;
    private boolean headerOnly;
    private boolean lock;
    private String lastSqlId;

    OracleOperationBuilderImpl(OracleCollectionImpl coll) {
        this.coll = coll;
    }

    @Override
    public OracleOperationBuilder key(String key) {
        this.key = key;
        return this;
    }

    @Override
    public OracleOperationBuilder startKey(String key, Boolean ascending, Boolean inclusive) {
        this.startKey = key;
        this.ascending = ascending == null || ascending;
        this.inclusive = inclusive != null && inclusive;
        return this;
    }

    @Override
    public OracleOperationBuilder filter(OracleDocument filter) {
        this.filter = filter;
        return this;
    }

    @Override
    public OracleOperationBuilder skip(long skip) {
        this.skip = skip;
        return this;
    }

    @Override
    public OracleOperationBuilder limit(int limit) {
        this.limit = limit;
        return this;
    }

    @Override
    public OracleOperationBuilder hint(String hint) {
        // The hint is dropped here, while SODA puts it into the generated SQL as an optimizer
        // hint, so a hint can change neither the rows read nor the plan explainPlanWithSQL shows.
        return this;
    }

    @Override
    public OracleOperationBuilder headerOnly() {
        headerOnly = true;
        return this;
    }

    @Override
    public OracleOperationBuilder lock() {
        lock = true;
        return this;
    }

    @Override
    public OracleOperationBuilder orderByKey(boolean descending) {
        return this;
    }

    /**
     * Key order; false for descending.
     */
    public OracleOperationBuilderImpl keyOrder(Boolean ascending) {
        this.ascending = ascending == null || ascending;
        return this;
    }

    /**
     * Missing and null values sort first (ascending); the reversed null order is not offered.
     */
    public OracleOperationBuilderImpl reverseOrderByNullOrder(boolean reverse) {
        return this;
    }

    public OracleOperationBuilderImpl provider(ExternalOperatorProvider provider) {
        this.provider = provider;
        return this;
    }

    public OracleOperationBuilderImpl project(OracleDocument projection) {
        this.projection = projection;
        return this;
    }

    /**
     * A projection; the four flags tune how the library builds it in SQL and change nothing here.
     */
    public OracleOperationBuilderImpl project(OracleDocument projection, boolean flag1, boolean flag2,
                                              boolean flag3, boolean flag4) {
        this.projection = projection;
        return this;
    }

    /**
     * Rows fetched per round trip; all rows are read at once here.
     */
    public OracleOperationBuilderImpl prefetch(int rows) {
        return this;
    }

    public OracleOperationBuilderImpl rowDataLimit(long bytes) {
        return this;
    }

    public String getLastExecutedSqlId() {
        return lastSqlId;
    }

    // ------------------------------------------------------------------ selection

    private QueryByExample qbe() throws OracleException {
        if (filter == null) {
            return null;
        }
        OracleJsonValue f = ((OracleDocumentImpl) filter).getValue();
        if (f == null || f.getOracleJsonType() != OracleJsonValue.OracleJsonType.OBJECT) {
            throw new OracleException("a filter must be a JSON object");
        }
        return new QueryByExample(f.asJsonObject(), provider);
    }

    /**
     * The SQL that reads the candidate rows, with its key parameters.
     */
    private String sql(QueryByExample qbe, List<String> params) {
        StringBuilder sql = new StringBuilder("SELECT ").append(coll.keyColumn()).append(", ")
            .append(coll.contentColumn()).append(" FROM ").append(coll.table());
        List<String> where = new ArrayList<>();
        if (key != null) {
            where.add(coll.keyColumn() + " = ?");
            params.add(key);
        }
        if (startKey != null) {
            where.add(coll.keyColumn() + (ascending ? " >" : " <") + (inclusive ? "= ?" : " ?"));
            params.add(startKey);
        }
        List<String> keys = qbe == null ? null : qbe.getKeys();
        if (keys != null) {
            StringBuilder in = new StringBuilder(coll.keyColumn()).append(" IN (");
            for (int i = 0; i < keys.size(); i++) {
                in.append(i == 0 ? "?" : ", ?");
                params.add(keys.get(i));
            }
            where.add(keys.isEmpty() ? "1 = 0" : in.append(")").toString());
        }
        if (!where.isEmpty()) {
            sql.append(" WHERE ").append(String.join(" AND ", where));
        }
        sql.append(" ORDER BY ").append(coll.keyColumn()).append(ascending ? "" : " DESC");
        if (lock) {
            sql.append(" FOR UPDATE");
        }
        return sql.toString();
    }

    /**
     * The rows selected, filtered and ordered; with window, skip and limit applied.
     */
    private List<OracleCollectionImpl.Row> rows(boolean window) throws OracleException {
        QueryByExample qbe = qbe();
        List<String> params = new ArrayList<>();
        String sql = sql(qbe, params);
        List<OracleCollectionImpl.Row> rows;
        try (PreparedStatement stmt = coll.db.prepare(sql)) {
            for (int i = 0; i < params.size(); i++) {
                stmt.setString(i + 1, params.get(i));
            }
            rows = coll.query(stmt);
        } catch (SQLException e) {
            throw new OracleException(e);
        }
        lastSqlId = OracleDatabaseImpl.sqlId(sql);
        if (qbe != null) {
            List<OracleCollectionImpl.Row> matching = new ArrayList<>();
            for (OracleCollectionImpl.Row row : rows) {
                if (row.value() != null && qbe.matches(row.value())) {
                    matching.add(row);
                }
            }
            rows = matching;
            if (qbe.hasOrderBy()) {
                qbe.sort(rows, OracleCollectionImpl.Row::value);
            }
        }
        if (window) {
            int from = (int) Math.min(skip, rows.size());
            int to = limit < 0 ? rows.size() : (int) Math.min((long) from + limit, rows.size());
            rows = new ArrayList<>(rows.subList(from, to));
        }
        return rows;
    }

    /**
     * The rows selected (for the aggregations of CollectionAggregationImpl).
     */
    List<OracleCollectionImpl.Row> selected() throws OracleException {
        return rows(true);
    }

    private OracleDocument document(OracleCollectionImpl.Row row) throws OracleException {
        if (headerOnly) {
            return new OracleDocumentImpl(row.key, null, true);
        }
        if (projection != null && row.value() != null) {
            OracleJsonValue spec = ((OracleDocumentImpl) projection).getValue();
            OracleJsonValue projected = QueryByExample.project(row.value(), (OracleJsonObject) spec);
            return new OracleDocumentImpl(row.key, JsonTree.encode(projected), true);
        }
        return new OracleDocumentImpl(row.key, row.image, true);
    }

    @Override
    public long count() throws OracleException {
        return rows(false).size();
    }

    @Override
    public OracleCursor getCursor() throws OracleException {
        List<OracleDocument> docs = new ArrayList<>();
        for (OracleCollectionImpl.Row row : rows(true)) {
            docs.add(document(row));
        }
        return new OracleCursorImpl(docs, lastSqlId);
    }

    /**
     * The first document selected with the id of the statement; a null document when none.
     */
    public Pair<OracleDocument, String> getOneWithSQLId() throws OracleException {
        List<OracleCollectionImpl.Row> rows = rows(true);
        return new Pair<>(rows.isEmpty() ? null : document(rows.get(0)), lastSqlId);
    }

    @Override
    public int remove() throws OracleException {
        int n = 0;
        for (OracleCollectionImpl.Row row : rows(true)) {
            n += coll.deleteOne(row.key);
        }
        return n;
    }

    @Override
    public OracleDocument replaceOneAndGet(OracleDocument document) throws OracleException {
        if (key == null) {
            throw new OracleException("replace needs a key");
        }
        return coll.updateOne(key, ((OracleDocumentImpl) document).getImage()) ? new OracleDocumentImpl(key, null, true)
            : null;
    }

    @Override
    public boolean mergeOne(OracleDocument patch) throws OracleException {
        if (key == null) {
            throw new OracleException("merge needs a key");
        }
        return merge(patch).getSuccessfulCount() > 0;
    }

    /**
     * Applies a JSON merge patch to every document selected.
     */
    public WriteResult merge(OracleDocument patch) throws OracleException {
        OracleJsonValue p = ((OracleDocumentImpl) patch).getValue();
        int n = 0;
        for (OracleCollectionImpl.Row row : rows(true)) {
            OracleJsonValue merged = QueryByExample.mergePatch(row.value(), p);
            if (coll.updateOne(row.key, JsonTree.encode(merged))) {
                n++;
            }
        }
        return new WriteResult(n);
    }

    /**
     * The plan the database gives for the SQL that reads the candidate rows.
     */
    public ExplainResult explainPlanWithSQL(String level) throws OracleException {
        List<String> params = new ArrayList<>();
        String sql = sql(qbe(), params);
        StringBuilder plan = new StringBuilder();
        try (PreparedStatement stmt = coll.db.getConnection().prepareStatement("EXPLAIN " + sql)) {
            for (int i = 0; i < params.size(); i++) {
                stmt.setString(i + 1, params.get(i));
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    plan.append(rs.getString(1)).append('\n');
                }
            }
        } catch (SQLException e) {
            throw new OracleException(e);
        }
        return new ExplainResult(plan.toString(), sql, OracleDatabaseImpl.sqlId(sql));
    }
}
