/*
 * Stand-in for the document store library's filter translator (the library is not used here):
 * turns a filter document (query by example) into a SQL/JSON condition, JSON_EXISTS with a
 * JSON path filter, its order by and its bind values. Written from the calls of part 019.
 */
package oracle.json.parser;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import jakarta.json.JsonArray;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.driver.json.tree.JsonTree;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonValue;

/**
 * A filter: {"$query": conditions, "$orderby": {"$fields": [{"path", "order", "datatype"}]}}
 * or the conditions alone. $id selects keys; $and, $or, $nor and $not combine conditions;
 * field conditions use $eq, $ne, $gt, $gte, $lt, $lte, $in, $nin, $all, $exists, $regex,
 * $startsWith, $size, $type and $elemMatch; other operators go to the external provider.
 */
public class AndORTree {

    private final JsonObject query;
    private final JsonArray orderFields;
    private final List<String> keys;
    private final ExternalOperatorProvider provider;
    private final List<BindValue> binds = new ArrayList<>();
    private String pathFilter;
    private int indent;

    private AndORTree(JsonObject query, JsonArray orderFields, List<String> keys, ExternalOperatorProvider provider) {
        this.query = query;
        this.orderFields = orderFields;
        this.keys = keys;
        this.provider = provider;
    }

    public static AndORTree createTree(JsonObject filter, boolean strict, boolean dualityView, int dbCsId,
                                       ExternalOperatorProvider provider, DatabaseVersion version)
        throws QueryException {
        JsonObject query = filter;
        JsonArray orderFields = null;
        if (filter.containsKey("$query") || filter.containsKey("$orderby")) {
            JsonValue q = filter.get("$query");
            if (q != null && q.getValueType() != JsonValue.ValueType.OBJECT) {
                throw new QueryException("$query must be an object");
            }
            query = q == null ? JsonValue.EMPTY_JSON_OBJECT : q.asJsonObject();
            JsonValue orderBy = filter.get("$orderby");
            if (orderBy != null) {
                JsonValue fields = orderBy.getValueType() == JsonValue.ValueType.OBJECT
                    ? orderBy.asJsonObject().get("$fields") : null;
                if (fields == null || fields.getValueType() != JsonValue.ValueType.ARRAY) {
                    throw new QueryException("$orderby needs a $fields array");
                }
                orderFields = fields.asJsonArray();
            }
        }
        List<String> keys = null;
        JsonValue id = query.get("$id");
        if (id != null) {
            keys = new ArrayList<>();
            for (JsonValue k : id.getValueType() == JsonValue.ValueType.ARRAY ? id.asJsonArray()
                : Collections.singletonList(id)) {
                if (k.getValueType() != JsonValue.ValueType.STRING) {
                    throw new QueryException("$id takes keys (strings)");
                }
                keys.add(((JsonString) k).getString());
            }
        }
        return new AndORTree(query, orderFields, keys, provider);
    }

    public void setIndent(int indent) {
        this.indent = indent;
    }

    /**
     * Translates the conditions into the JSON path filter and its binds.
     */
    public void generateJsonExists() throws QueryException {
        binds.clear();
        StringBuilder sb = new StringBuilder();
        conditions(sb, "@", query);
        pathFilter = sb.length() == 0 ? null : sb.toString();
    }

    public boolean hasFilterSpec() {
        return pathFilter != null;
    }

    public boolean hasOrderBy() {
        return orderFields != null && !orderFields.isEmpty();
    }

    public boolean hasKeys() {
        return keys != null;
    }

    public List<String> getKeys() {
        return keys == null ? Collections.<String>emptyList() : keys;
    }

    // ------------------------------------------------------------------ conditions

    private void conditions(StringBuilder sb, String ctx, JsonObject conds) throws QueryException {
        boolean first = true;
        for (Map.Entry<String, JsonValue> e : conds.entrySet()) {
            if (e.getKey().equals("$id")) {
                continue;
            }
            if (!first) {
                sb.append(" && ");
            }
            first = false;
            condition(sb, ctx, e.getKey(), e.getValue());
        }
        if (first) {
            sb.append("true == true");
        }
    }

    private void condition(StringBuilder sb, String ctx, String name, JsonValue value) throws QueryException {
        switch (name) {
            case "$and":
            case "$or":
            case "$nor": {
                if (value.getValueType() != JsonValue.ValueType.ARRAY || value.asJsonArray().isEmpty()) {
                    throw new QueryException(name + " takes a non-empty array");
                }
                sb.append(name.equals("$nor") ? "!(" : "(");
                boolean first = true;
                for (JsonValue item : value.asJsonArray()) {
                    if (item.getValueType() != JsonValue.ValueType.OBJECT) {
                        throw new QueryException(name + " takes objects");
                    }
                    if (!first) {
                        sb.append(name.equals("$and") ? " && " : " || ");
                    }
                    first = false;
                    sb.append('(');
                    conditions(sb, ctx, item.asJsonObject());
                    sb.append(')');
                }
                sb.append(')');
                return;
            }
            case "$not":
                if (value.getValueType() != JsonValue.ValueType.OBJECT) {
                    throw new QueryException("$not takes an object");
                }
                sb.append("!(");
                conditions(sb, ctx, value.asJsonObject());
                sb.append(')');
                return;
            default:
                if (name.startsWith("$")) {
                    OracleJsonValue v = JsonTree.fromJakarta(value);
                    if (provider != null && provider.isNonFieldQueryOperator(name, v)) {
                        provider.generateJsonExists(name, v, sb, binds);
                        return;
                    }
                    throw new QueryException("unknown operator " + name);
                }
                field(sb, ctx + path(name), value);
        }
    }

    private static boolean isOperators(JsonValue value) {
        if (value.getValueType() != JsonValue.ValueType.OBJECT || value.asJsonObject().isEmpty()) {
            return false;
        }
        for (String k : value.asJsonObject().keySet()) {
            if (!k.startsWith("$")) {
                return false;
            }
        }
        return true;
    }

    private void field(StringBuilder sb, String path, JsonValue cond) throws QueryException {
        if (!isOperators(cond)) {
            compare(sb, path, "==", cond);
            return;
        }
        JsonObject ops = cond.asJsonObject();
        boolean first = true;
        for (Map.Entry<String, JsonValue> e : ops.entrySet()) {
            if (e.getKey().equals("$options")) {
                continue;
            }
            if (!first) {
                sb.append(" && ");
            }
            first = false;
            operator(sb, path, e.getKey(), e.getValue(), ops);
        }
    }

    private void operator(StringBuilder sb, String path, String op, JsonValue arg, JsonObject ops) throws QueryException {
        switch (op) {
            case "$eq": compare(sb, path, "==", arg); return;
            case "$ne":
                sb.append("!(");
                compare(sb, path, "==", arg);
                sb.append(')');
                return;
            case "$gt": compare(sb, path, ">", arg); return;
            case "$gte": compare(sb, path, ">=", arg); return;
            case "$lt": compare(sb, path, "<", arg); return;
            case "$lte": compare(sb, path, "<=", arg); return;
            case "$in":
            case "$nin":
            case "$all": {
                if (arg.getValueType() != JsonValue.ValueType.ARRAY || arg.asJsonArray().isEmpty()) {
                    throw new QueryException(op + " takes a non-empty array");
                }
                sb.append(op.equals("$nin") ? "!(" : "(");
                boolean first = true;
                for (JsonValue v : arg.asJsonArray()) {
                    if (!first) {
                        sb.append(op.equals("$all") ? " && " : " || ");
                    }
                    first = false;
                    compare(sb, path, "==", v);
                }
                sb.append(')');
                return;
            }
            case "$exists": {
                boolean wanted = arg != JsonValue.FALSE
                    && !(arg instanceof JsonNumber && ((JsonNumber) arg).doubleValue() == 0);
                sb.append(wanted ? "exists(" : "!exists(").append(path).append(')');
                return;
            }
            case "$regex": {
                if (arg.getValueType() != JsonValue.ValueType.STRING) {
                    throw new QueryException("$regex takes a string");
                }
                sb.append(path).append(" like_regex ").append(pathString(((JsonString) arg).getString()));
                JsonValue options = ops.get("$options");
                if (options instanceof JsonString) {
                    sb.append(" flag ").append(pathString(((JsonString) options).getString()));
                }
                return;
            }
            case "$startsWith":
                sb.append(path).append(" starts with ").append(bind(arg));
                return;
            case "$size":
                if (!(arg instanceof JsonNumber)) {
                    throw new QueryException("$size takes a number");
                }
                sb.append(path).append(".size() == ").append(((JsonNumber) arg).longValue());
                return;
            case "$type":
                if (!(arg instanceof JsonString)) {
                    throw new QueryException("$type takes a type name");
                }
                sb.append(path).append(".type() == ").append(pathString(((JsonString) arg).getString()));
                return;
            case "$not":
                sb.append("!(");
                field(sb, path, arg);
                sb.append(')');
                return;
            case "$elemMatch": {
                sb.append("exists(").append(path).append("[*]?(");
                if (isOperators(arg)) {
                    field(sb, "@", arg);
                } else if (arg.getValueType() == JsonValue.ValueType.OBJECT) {
                    conditions(sb, "@", arg.asJsonObject());
                } else {
                    throw new QueryException("$elemMatch takes an object");
                }
                sb.append("))");
                return;
            }
            default:
                throw new QueryException("unsupported operator " + op);
        }
    }

    private void compare(StringBuilder sb, String path, String comparison, JsonValue value) throws QueryException {
        switch (value.getValueType()) {
            case NULL:
                sb.append(path).append(' ').append(comparison).append(" null");
                return;
            case TRUE:
            case FALSE:
                sb.append(path).append(' ').append(comparison).append(' ').append(value);
                return;
            case OBJECT:
            case ARRAY:
                throw new QueryException("cannot compare with an object or array: " + value);
            default:
                sb.append(path).append(' ').append(comparison).append(' ').append(bind(value));
        }
    }

    // ------------------------------------------------------------------ binds

    /**
     * Adds a bind for a scalar; returns its name in the path filter.
     */
    private String bind(JsonValue value) throws QueryException {
        final Object javaValue;
        if (value instanceof JsonString) {
            javaValue = ((JsonString) value).getString();
        } else if (value instanceof JsonNumber) {
            javaValue = ((JsonNumber) value).bigDecimalValue();
        } else {
            throw new QueryException("cannot bind " + value);
        }
        String name = "$B" + binds.size();
        binds.add(new BindValue() {
            @Override
            public void expression(StringBuilder sb, int ind, boolean allowBinds, String path) {
                if (allowBinds) {
                    sb.append('?');
                } else if (javaValue instanceof String) {
                    sb.append('\'').append(((String) javaValue).replace("'", "''")).append('\'');
                } else {
                    sb.append(((BigDecimal) javaValue).toPlainString());
                }
            }

            @Override
            public int bind(OraclePreparedStatement stmt, int index, boolean strict) throws SQLException {
                if (javaValue instanceof String) {
                    stmt.setString(++index, (String) javaValue);
                } else {
                    stmt.setBigDecimal(++index, (BigDecimal) javaValue);
                }
                return index;
            }
        });
        return name;
    }

    /**
     * Binds the values of the condition after index; returns the last index set.
     */
    public int bind(OraclePreparedStatement stmt, int index, BiFunction<String, ?, Void> onBind) throws SQLException {
        for (BindValue b : binds) {
            index = b.bind(stmt, index, true);
        }
        return index;
    }

    // ------------------------------------------------------------------ SQL

    /**
     * Appends JSON_EXISTS(column, path filter PASSING binds); negate makes it NOT JSON_EXISTS.
     */
    public void appendFilterSpec(StringBuilder sb, boolean negate, String column, String formatClause,
                                 boolean allowBinds, OracleJsonFactory factory) throws QueryException {
        if (pathFilter == null) {
            throw new QueryException("generateJsonExists has not run or the filter is empty");
        }
        if (negate) {
            sb.append("NOT ");
        }
        sb.append("JSON_EXISTS(").append(quoteId(column));
        if (formatClause != null) {
            sb.append(' ').append(formatClause);
        }
        sb.append(", '$?(").append(pathFilter.replace("'", "''")).append(")'");
        if (!binds.isEmpty()) {
            sb.append(newline(1)).append("PASSING ");
            for (int i = 0; i < binds.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                binds.get(i).expression(sb, indent + 1, allowBinds, null);
                sb.append(" AS \"B").append(i).append('"');
            }
        }
        sb.append(')');
    }

    /**
     * Appends the order by terms: JSON_VALUE(column, path) of each field, ASC or DESC.
     */
    public void appendFilterSpecOrderBy(StringBuilder sb, String column, String formatClause, boolean reverseNullOrder)
        throws QueryException {
        if (!hasOrderBy()) {
            return;
        }
        boolean first = true;
        for (JsonValue f : orderFields) {
            if (f.getValueType() != JsonValue.ValueType.OBJECT || !(f.asJsonObject().get("path") instanceof JsonString)) {
                throw new QueryException("an order by field needs a path");
            }
            JsonObject field = f.asJsonObject();
            String datatype = field.getString("datatype", "varchar2").toLowerCase();
            boolean desc = "desc".equalsIgnoreCase(field.getString("order", "asc"));
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append("JSON_VALUE(").append(quoteId(column));
            if (formatClause != null) {
                sb.append(' ').append(formatClause);
            }
            sb.append(", '$").append(path(field.getString("path")).replace("'", "''")).append("' RETURNING ")
                .append(datatype.equals("number") ? "NUMBER" : datatype.equals("date") ? "DATE"
                    : datatype.equals("timestamp") ? "TIMESTAMP" : "VARCHAR2(4000)")
                .append(')').append(desc ? " DESC" : " ASC");
            if (reverseNullOrder) {
                sb.append(desc ? " NULLS LAST" : " NULLS FIRST");
            }
        }
    }

    // ------------------------------------------------------------------ text

    private String newline(int extra) {
        StringBuilder sb = new StringBuilder("\n");
        for (int i = 0; i < indent + extra; i++) {
            sb.append("  ");
        }
        return sb.toString();
    }

    /**
     * A SODA path as JSON path steps (.a."b c"[0]).
     */
    private static String path(String sodaPath) throws QueryException {
        StringBuilder sb = new StringBuilder();
        for (String step : new PathParser(sodaPath).splitSteps(true)) {
            if (step.startsWith("[")) {
                sb.append(step);
            } else if (step.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                sb.append('.').append(step);
            } else {
                sb.append('.').append(pathString(step));
            }
        }
        return sb.toString();
    }

    private static String pathString(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String quoteId(String column) {
        return column.startsWith("\"") ? column : "\"" + column + "\"";
    }
}
