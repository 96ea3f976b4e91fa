package oracle.dbtools.query.filtering.impl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A filter turned into SQL: the condition and ordering it adds to a query, and the values of the
 * binds of the condition.
 */
public final class FilteredSQLQuery {
    private final String where;
    private final String orderBy;
    private final Map<String, Object> values;

    /**
     * @param where the condition, empty when the filter has none
     * @param orderBy the ordering, empty when the filter has none
     * @param values the values of the binds of the condition, by bind name
     */
    public FilteredSQLQuery(final String where, final String orderBy, final Map<String, Object> values) {
        this.where = where;
        this.orderBy = orderBy;
        // Copied, so later changes to the caller's map are not seen. Bind names keep their
        // insertion order.
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /**
     * @param sql a query
     * @return the query restricted to the rows the filter selects, in the filter's order
     */
    public String filterQuery(final String sql) {
        // The query becomes an inline view aliased Q_, so filter columns name its output columns.
        // The newlines keep a trailing line comment in sql from swallowing the closing
        // parenthesis.
        final StringBuilder b = new StringBuilder("SELECT * FROM (\n").append(sql).append("\n) Q_");
        // An empty condition or ordering adds no clause. For example, where "sal > :q_filter_1"
        // gives ") Q_ WHERE sal > :q_filter_1".
        if (!where.isEmpty()) {
            b.append(" WHERE ").append(where);
        }
        if (!orderBy.isEmpty()) {
            b.append(" ORDER BY ").append(orderBy);
        }
        return b.toString();
    }

    /**
     * @return the values of the binds, by bind name
     */
    public Map<String, Object> values() {
        return values;
    }
}
