/*
 * Builds and runs the SQL that creates a multivalue index over the JSON content column from a
 * Mongo-style key spec, and optionally sets up a TTL job for it. parseSpec turns the spec's dotted
 * field paths into a tree of Step nodes, and generateSql walks that tree to emit nested json_table
 * column clauses, one kN column per key. create runs that DDL and, for a TTL index, binds a
 * classpath SQL script that registers the job, dropping the index again if that fails. The name
 * helpers map between stored index names and the collection-relative names under a fixed prefix.
 */
package oracle.ml;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ml.agg.SQLBuilder;
import oracle.ml.agg.expr.MongoExpression;
import oracle.sql.json.OracleJsonNumber;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonValue;

/**
 * Utility functions for creating and managing Mongo indexes.
 *
 */
public class MongoIndex {

    /**
     * Stored index names take the form "$ora:<collection>.<name>", built by getIndexNamePrefix and
     * stripped again by getMongoIndexName.
     */
    public static final String INDEX_NAME_PREFIX = "$ora:";

    private static final Logger LOG = Logger.getLogger(MongoIndex.class.getName());

    /**
     * Text of a classpath script that createTTLJob runs as a callable statement with six bind
     * parameters; it is read once when the class initializes.
     */
    private static final String CREATE_TTL_JOB_SQL;

    static {
        try (InputStream in = MongoIndex.class.getClassLoader()
                .getResourceAsStream("oracle/ml/create_ttl_job.sql")) {
            CREATE_TTL_JOB_SQL = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // An IOException here makes class initialization fail, so no method of this class can
            // be used afterwards.
            throw new RuntimeException(e);
        }
    }

    /**
     * Node of the path tree built by parseSpec, linked first-child/next-sibling so children keep
     * the spec's insertion order. The root's step is null; a node whose keyIdx is not -1 ends an
     * indexed path and becomes column "k" plus that index.
     */
    private static class Step {

        String step;
        int keyIdx = -1;
        boolean ascending;
        Step nextSibling;
        Step firstChild;

        Step(String step) {
            this.step = step;
        }

        String getStep() {
            return step;
        }

        Step getFirstChild() {
            return firstChild;
        }

        Step getNextSibling() {
            return nextSibling;
        }

        boolean getAscending() {
            return ascending;
        }

        public boolean isKey() {
            return keyIdx != -1;
        }

        public void setKey(int keyIdx) {
            this.keyIdx = keyIdx;
        }

        void setNextSibling(Step nextSibling) {
            this.nextSibling = nextSibling;
        }

        void setAscending(boolean ascending) {
            this.ascending = ascending;
        }

        /**
         * Scans the children in order and returns the first one with this name, otherwise appends
         * a new node after the last sibling. With children a then b, asking for b returns the
         * existing node while asking for c links c after b, so paths sharing a prefix share its
         * nodes.
         */
        public Step addOrGetChild(String name) {
            if (firstChild == null) {
                firstChild = new Step(name);
                return firstChild;
            }
            Step current = firstChild;
            Step result = null;
            for (; current != null; current = current.getNextSibling()) {
                if (name.equals(current.getStep())) {
                    result = current;
                    break;
                }
                if (current.getNextSibling() == null) {
                    result = new Step(name);
                    current.setNextSibling(result);
                    break;
                }
            }
            return result;
        }

        public int getKeyIdx() {
            return keyIdx;
        }
    }

    /**
     * Creates the index and, when ttl is zero or more, a TTL job on its single field; the spec is
     * checked before any DDL runs, and a failed job creation drops the new index again.
     */
    public static void create(MongoSodaHandler sodaHandler, String idxName,
                              OracleJsonObject spec,
                              boolean unique, boolean sparse, boolean online,
                              int ttl)
            throws SQLException, MongoSodaException {
        String tableName = sodaHandler.getDbObjectName(),
                schemaName = sodaHandler.getDBObjectSchemaName(),
                columnName = sodaHandler.getContentColumnName();

        if (ttl >= 0) {
            doTTLPreCheck(spec);
        }

        String sql = generateSql(tableName, schemaName, columnName, idxName, spec, unique, sparse, online);
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("CREATE INDEX SQL: \n" + sql);
        }

        Connection con = sodaHandler.getConnection();
        // An SQLException from the DDL propagates as is, and no TTL job is attempted.
        try (Statement stmt = con.createStatement()) {
            stmt.execute(sql);
            if (ttl >= 0) {
                try {
                    // doTTLPreCheck has guaranteed exactly one key, so the first key is the TTL
                    // field.
                    String ttlField = spec.keySet().iterator().next();
                    createTTLJob(sodaHandler, tableName, columnName, idxName, ttl, ttlField);
                } catch (MongoSodaException e) {
                    try {
                        // The drop uses the bare index name on the same statement; if it fails,
                        // that error is attached to the original exception as suppressed, and the
                        // original is rethrown either way.
                        SQLBuilder deleteIndexSql = new SQLBuilder();
                        deleteIndexSql.append("drop index ");
                        deleteIndexSql.appendId(idxName);
                        stmt.execute(deleteIndexSql.toString());
                    } catch (SQLException e2) {
                        e.addSuppressed(e2);
                        if (LOG.isLoggable(Level.WARNING)) {
                            LOG.warning("Failed to cleanup index after TTL job creation failure.");
                        }
                    }
                    throw e;
                }
            }
        }
    }

    /**
     * Generates the SQL that creates a multivalue index on the collection's table.
     */
    public static String generateSql(String tableName, String schemaName, String columnName, String idxName,
                                     OracleJsonObject spec,
                                     boolean unique, boolean sparse, boolean online) throws MongoSodaException {

        // Worked example: spec {a: 1, "b.c": -1} yields nested '$.a[*]' columns (k0 any
        // ora_rawcompare path '$') and nested '$.b[*]' columns (nested '$.c[*]' columns (k1 ...
        // DESC)), followed by "as k0, k1" because there are two keys.
        Step pathTree = parseSpec(spec);
        SQLBuilder s = new SQLBuilder();

        s.append("create ");
        if (unique) {
            s.append("unique ");

        }

        s.append("multivalue index ");
        s.appendId(schemaName);
        s.append(".");
        s.appendId(idxName);
        s.append(" on ");
        s.appendId(schemaName);
        s.append(".");
        s.appendId(tableName);

        s.append("(\n");
        indent(s, 1);
        s.append("json_table(");
        s.appendId(columnName);
        s.append(", '$' \n");
        indent(s, 2);
        s.append("error on error");

        // sparse only chooses the on-empty clause of the json_table; the error and mismatch
        // clauses are the same either way.
        if (sparse) {
            s.append(" null on empty");
        } else {
            s.append(" present on empty");
        }

        s.append(" null on mismatch \n");
        // With more than one key, the cross-product clause combines values from the different
        // paths, and the trailing as list names k0 through k(n-1) to match the indexes parseSpec
        // assigned in spec order.
        if (spec.size() > 1) {
            indent(s, 2);
            s.append("minimal cross product with error on parallel arrays \n");
        }

        appendColumnsClause(s, 2, pathTree);

        indent(s, 1);
        s.append(")\n");

        if (spec.size() > 1) {
            indent(s, 1);
            for (int i = 0; i < spec.size(); i++) {
                s.append(i == 0 ? "as " : ", ");
                appendColumnName(s, i);
            }
            s.append("\n");
        }

        s.append(online ? ") online\n" : ")\n");

        return s.toString();
    }

    /**
     * TTL indexes accept only a single-field spec whose field is not _id, checked before any SQL
     * runs.
     */
    private static void doTTLPreCheck(OracleJsonObject spec) throws MongoSodaException {
        if (spec.size() != 1) {
            throw new MongoSodaException(MongoMessage.RR_IDX_TTL_COMPOSITE.get());
        }

        if (spec.containsKey("_id")) {
            throw new MongoSodaException(MongoMessage.RR_IDX_TTL_ID_FIELD.get());
        }
    }

    private static void createTTLJob(MongoSodaHandler sodaHandler, String tableName, String columnName, String idxName,
                                     int ttl, String indexPath) throws MongoSodaException {

        // Splits the field path with parsePath and quotes each part separately, joining the parts
        // with dots.
        SQLBuilder sb = new SQLBuilder();
        int i = 0;
        for (String path : MongoExpression.parsePath(indexPath)) {
            if (i++ > 0) {
                sb.append(".");
            }
            sb.appendQuotedPathIdentifier(path);
        }
        String ttlPath = sb.toString();

        Connection con = sodaHandler.getConnection();
        // The bind order is fixed by the script: ttl, quoted path, index name, default schema,
        // table, content column.
        try (CallableStatement stmt = con.prepareCall(CREATE_TTL_JOB_SQL)) {
            stmt.setInt(1, ttl);
            stmt.setString(2, ttlPath);
            stmt.setString(3, idxName);
            stmt.setString(4, sodaHandler.getDefaultSchemaName());
            stmt.setString(5, tableName);
            stmt.setString(6, columnName);
            stmt.execute();
        } catch (SQLException e) {
            // ORA-27486: insufficient privileges
            if (e.getErrorCode() == 27486) {
                throw new MongoSodaException(MongoMessage.RR_IDX_TTL_PRIVILEGE);
            } else {
                throw new MongoSodaException(e);
            }
        }
    }

    private static void indent(SQLBuilder s, int l) {
        for (int i = 0; i < l; i++) {
            s.append("  ");
        }
    }

    private static void appendColumnsClause(SQLBuilder s, int indent, Step root) {
        indent(s, indent);
        s.append("columns ( \n");
        // Each top-level step becomes one nested clause; nextSiblingAndNewLine writes a comma
        // between siblings and a bare newline after the last one.
        for (Step child = root.getFirstChild(); child != null; child = nextSiblingAndNewLine(s, child)) {
            appendNestedColumnsClause(s, indent + 1, child);
        }
        indent(s, indent);
        s.append(")\n");
    }

    private static Step nextSiblingAndNewLine(SQLBuilder s, Step child) {
        child = child.getNextSibling();
        if (child != null) {
            s.append(",\n");
        } else {
            s.append("\n");
        }
        return child;
    }

    /**
     * Every step is unnested with [*], so arrays at any level of the path add one key value per
     * element. A key node writes its kN column first, followed by a comma when child steps follow,
     * as happens when one indexed path is a prefix of another, e.g. {a: 1, "a.b": 1}.
     */
    private static void appendNestedColumnsClause(SQLBuilder s, int indent, Step step) {
        indent(s, indent);
        s.append("nested '$.");
        s.appendQuotedPathIdentifier(step.getStep());
        s.append("[*]' columns (\n");
        if (step.isKey()) {
            int keyIdx = step.getKeyIdx();
            indent(s, indent + 1);
            appendColumnName(s, keyIdx);
            s.append(" any ora_rawcompare path '$'");
            if (!step.getAscending()) {
                s.append(" DESC");
            }
            if (step.getFirstChild() != null) {
                s.append(",\n");
            } else {
                s.append("\n");
            }
        }
        for (Step child = step.getFirstChild(); child != null; child = nextSiblingAndNewLine(s, child)) {
            appendNestedColumnsClause(s, indent + 1, child);
        }
        indent(s, indent);
        s.append(")");
    }

    /**
     * The same kN naming is used in the nested column definitions and in the trailing as list, so
     * both must use the key index from parseSpec.
     */
    private static void appendColumnName(SQLBuilder s, int i) {
        s.append("k").append(String.valueOf(i));
    }

    /**
     * Builds a tree of path steps from the index spec, marking each indexed path as a key.
     */
    public static Step parseSpec(OracleJsonObject spec) throws MongoSodaException {

        // The root carries no step; key indexes start at 0 and follow the spec's iteration order.
        Step root = new Step(null);
        int keyIdx = 0;

        for (Map.Entry<String, OracleJsonValue> e : spec.entrySet()) {

            OracleJsonValue value = e.getValue();
            // Every value must be a JSON number or the cast fails. Only values at or below -1 are
            // descending: -1 gives DESC, while 1, 0 or -0.5 (intValue 0) give ascending.
            int iValue = ((OracleJsonNumber) value).intValue();
            Boolean ascending;
            if (iValue <= -1) {
                ascending = Boolean.FALSE;
            } else {
                ascending = Boolean.TRUE;
            }

            Step current = root;
            String[] path = MongoExpression.parsePath(e.getKey());

            for (int i = 0; i < path.length; i++) {
                // Steps after the first that are all digits, such as the 0 in a.0, are rejected as
                // array positions; an empty step also matches, since allMatch over no code points
                // is true. The first step is exempt.
                if (i > 0) {
                    if (path[i].codePoints().asLongStream().allMatch(cp -> Character.isDigit((int) cp))) {
                        throw new MongoSodaException(MongoMessage.RR_UNSUPPORTED_IDX_ARRAY_STEP.get());
                    }
                }
                current = current.addOrGetChild(path[i]);
            }

            // Only the node for the last step is marked as a key; intermediate nodes stay non-keys
            // unless another path ends on them.
            current.setAscending(ascending);
            current.setKey(keyIdx++);
        }
        return root;

    }

    public static String getIndexNamePrefix(String collName) {
        return INDEX_NAME_PREFIX + collName + ".";
    }

    /**
     * Example: with collName users, "$ora:users.age_1" becomes "age_1"; names without that prefix
     * are returned unchanged.
     */
    public static String getMongoIndexName(String fullName, String collName) {
        String prefix = getIndexNamePrefix(collName);
        return fullName.startsWith(prefix) ? fullName.substring(prefix.length()) : fullName;
    }
}
