/*
 * Turns a filter, given as JSON text or as an already parsed JSONObject, into a SQL condition with
 * named bind placeholders, together with the values of those binds and, for text filters, an ORDER
 * BY list. Text is parsed by parse into nested LinkedHashMap, ArrayList and scalar values, and a
 * JSONObject is converted by tree into the same shape. condition then walks the properties and
 * passes each column to columnCondition. One Context per filter is shared through that recursion;
 * it collects the bind values, the order terms and the set of bind names in use. Column names pass
 * identifier before they are concatenated into SQL text.
 */
package oracle.dbtools.query.filtering;

import jakarta.inject.Inject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.plugin.api.json.objects.JSONArray;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.query.filtering.impl.FilterSyntaxException;
import oracle.dbtools.query.filtering.impl.FilteredSQLQuery;

/**
 * Turns JSON filter objects into SQL conditions whose values are bound. In a filter object each
 * property names a column and gives its value ({@code {"deptno":10}}) or an object of comparisons
 * ({@code {"sal":{"$gt":1000,"$lte":3000}}}: {@code $eq $ne $lt $lte $gt $gte $like $instr
 * $between $in $null $notnull}); {@code $and} and {@code $or} take an array of filter objects and
 * {@code $orderby} an object of columns and {@code ASC}/{@code DESC}. A value {@code {"$date":
 * "..."}} is an ISO-8601 timestamp. All conditions must hold.
 */
@Provides
public class ClauseBuilder {
    /**
     * Column names go into the SQL text rather than being bound, so only a letter followed by
     * letters, digits, _, $ or # is accepted.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*");
    /**
     * Bind names are this prefix plus a counter, e.g. q_filter_1, q_filter_2, and appear in the
     * SQL as :q_filter_1.
     */
    private static final String BIND_PREFIX = "q_filter_";

    @Inject
    public ClauseBuilder() {
    }

    /**
     * @param json a filter object on the columns of a query
     * @return the filter as SQL
     * @throws FilterSyntaxException if the filter is not valid
     */
    public FilteredSQLQuery filterQuery(final String json) throws FilterSyntaxException {
        return build(json, null);
    }

    /**
     * @param json a filter object on the fields of the JSON documents of a column
     * @param column the column holding the documents
     * @return the filter as SQL
     * @throws FilterSyntaxException if the filter is not valid
     */
    public FilteredSQLQuery jsonFilterQuery(final String json, final String column) throws FilterSyntaxException {
        // The document column is checked up front because every column reference is wrapped as
        // JSON_VALUE(column, '$.name') using it.
        return build(json, identifier(column));
    }

    /**
     * @param filters a filter object on the columns of a query
     * @param parameters the bind names in use; the names of the condition's binds are added
     * @param bindMap the values of binds; the values of the condition's binds are added
     * @return the condition, empty when the filter has none
     * @throws FilterSyntaxException if the filter is not valid
     */
    public String getWhereClause(final JSONObject filters, final Set<String> parameters,
            final Map<String, Object> bindMap) throws FilterSyntaxException {
        // The caller's set is shared as Context.used, so bind names are chosen to avoid names
        // already in it, and each new name is added to it.
        final Context context = new Context(null, parameters);
        final String where = condition(tree(filters), context);
        // The returned condition has no ordering output, so an $orderby here raises an error
        // instead of being silently dropped.
        if (!context.orderBy.isEmpty()) {
            throw new FilterSyntaxException("$orderby is not allowed here");
        }
        bindMap.putAll(context.values);
        return where;
    }

    private FilteredSQLQuery build(final String json, final String documentColumn) throws FilterSyntaxException {
        final Object filter = parse(json);
        if (!(filter instanceof Map)) {
            throw new FilterSyntaxException("The filter must be a JSON object");
        }
        // A fresh name set means the binds of a text filter always start at q_filter_1.
        final Context context = new Context(documentColumn, new HashSet<>());
        final String where = condition(map(filter), context);
        return new FilteredSQLQuery(where, String.join(", ", context.orderBy), context.values);
    }

    /**
     * Property keys match the $ keywords case-insensitively; any other key is a column. The
     * results are joined with AND, so an empty object yields an empty string.
     */
    private String condition(final Map<String, Object> filter, final Context context) throws FilterSyntaxException {
        final List<String> parts = new ArrayList<>();
        for (final Map.Entry<String, Object> property : filter.entrySet()) {
            final String key = property.getKey();
            final Object value = property.getValue();
            switch (key.toLowerCase(Locale.ROOT)) {
            case "$orderby":
                for (final Map.Entry<String, Object> order : map(value).entrySet()) {
                    // Any JSON value is accepted as a direction after String.valueOf, so asc and
                    // Desc pass, while null becomes "NULL" and is rejected.
                    final String direction = String.valueOf(order.getValue()).toUpperCase(Locale.ROOT);
                    if (!"ASC".equals(direction) && !"DESC".equals(direction)) {
                        throw new FilterSyntaxException("Invalid $orderby direction: " + order.getValue());
                    }
                    context.orderBy.add(context.column(order.getKey()) + " " + direction);
                }
                break;
            case "$and":
            case "$or":
                final List<String> alternatives = new ArrayList<>();
                // Each element must be an object and is built recursively with the same Context,
                // so binds keep numbering across nesting. For example, {"$or":[{"a":1},{"b":2}]}
                // gives ((a = :q_filter_1) OR (b = :q_filter_2)).
                for (final Object element : list(value)) {
                    final String part = condition(map(element), context);
                    if (!part.isEmpty()) {
                        alternatives.add("(" + part + ")");
                    }
                }
                // Elements that yield nothing, such as {}, are dropped, and an $and or $or with no
                // remaining part adds no condition at all.
                if (!alternatives.isEmpty()) {
                    // The key itself is compared here, ignoring case, because only the switch used
                    // the lower-cased copy.
                    parts.add("(" + String.join("$and".equalsIgnoreCase(key) ? " AND " : " OR ", alternatives) + ")");
                }
                break;
            default:
                parts.add(columnCondition(context.column(key), value, context));
            }
        }
        return String.join(" AND ", parts);
    }

    private String columnCondition(final String column, final Object value, final Context context)
            throws FilterSyntaxException {
        // A scalar, null or a lone {"$date":...} is an equality test. JSON null becomes IS NULL,
        // since = NULL would never be true. An array reaches value and is rejected.
        if (!(value instanceof Map) || isDate(value)) {
            return value == null ? column + " IS NULL" : column + " = " + context.bind(value(value));
        }
        final List<String> parts = new ArrayList<>();
        // The comparisons of one column are joined with AND. For example, {"$gt":1000,"$lte":3000}
        // on sal gives sal > :q_filter_1 AND sal <= :q_filter_2.
        for (final Map.Entry<String, Object> comparison : map(value).entrySet()) {
            final Object operand = comparison.getValue();
            switch (comparison.getKey().toLowerCase(Locale.ROOT)) {
            case "$eq":
                parts.add(column + " = " + context.bind(value(operand)));
                break;
            case "$ne":
                parts.add(column + " <> " + context.bind(value(operand)));
                break;
            case "$lt":
                parts.add(column + " < " + context.bind(value(operand)));
                break;
            case "$lte":
                parts.add(column + " <= " + context.bind(value(operand)));
                break;
            case "$gt":
                parts.add(column + " > " + context.bind(value(operand)));
                break;
            case "$gte":
                parts.add(column + " >= " + context.bind(value(operand)));
                break;
            case "$like":
                parts.add(column + " LIKE " + context.bind(value(operand)));
                break;
            case "$instr":
                // INSTR returns the 1-based position of the bound text in the column, or 0 when it
                // is absent, so > 0 tests for containment.
                parts.add("INSTR(" + column + ", " + context.bind(value(operand)) + ") > 0");
                break;
            case "$between":
                final List<Object> bounds = list(operand);
                if (bounds.size() != 2) {
                    throw new FilterSyntaxException("$between takes two values");
                }
                parts.add(column + " BETWEEN " + context.bind(value(bounds.get(0))) + " AND "
                        + context.bind(value(bounds.get(1))));
                break;
            case "$in":
                final List<String> binds = new ArrayList<>();
                for (final Object element : list(operand)) {
                    binds.add(context.bind(value(element)));
                }
                if (binds.isEmpty()) {
                    throw new FilterSyntaxException("$in takes at least one value");
                }
                parts.add(column + " IN (" + String.join(", ", binds) + ")");
                break;
            // The operands of $null and $notnull are ignored, so {"$null":false} still tests IS
            // NULL.
            case "$null":
                parts.add(column + " IS NULL");
                break;
            case "$notnull":
                parts.add(column + " IS NOT NULL");
                break;
            default:
                throw new FilterSyntaxException("Unknown operator: " + comparison.getKey());
            }
        }
        // An empty comparison object, e.g. {"sal":{}}, would otherwise produce an empty condition
        // that breaks the surrounding AND.
        if (parts.isEmpty()) {
            throw new FilterSyntaxException("No comparison for column " + column);
        }
        return String.join(" AND ", parts);
    }

    private static boolean isDate(final Object value) {
        // Only an object whose single key is $date counts. An object with $date plus other keys
        // goes through the operator switch and fails as an unknown operator.
        return value instanceof Map && ((Map<?, ?>) value).size() == 1 && ((Map<?, ?>) value).containsKey("$date");
    }

    private static Object value(final Object value) throws FilterSyntaxException {
        if (isDate(value)) {
            try {
                // Instant.parse accepts only an instant in UTC form ending in Z; an offset-less
                // local date-time throws and becomes a syntax error.
                return Timestamp.from(Instant.parse(String.valueOf(((Map<?, ?>) value).get("$date"))));
            } catch (final DateTimeParseException e) {
                throw new FilterSyntaxException(e);
            }
        }
        // Strings, BigDecimal numbers and booleans are bound as they are; nested objects and
        // arrays cannot be bound values.
        if (value instanceof Map || value instanceof List) {
            throw new FilterSyntaxException("Invalid value: " + value);
        }
        return value;
    }

    private static String identifier(final String name) throws FilterSyntaxException {
        if (name == null || !IDENTIFIER.matcher(name).matches()) {
            throw new FilterSyntaxException("Invalid column name: " + name);
        }
        return name;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(final Object value) throws FilterSyntaxException {
        if (!(value instanceof Map)) {
            throw new FilterSyntaxException("A JSON object was expected: " + value);
        }
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(final Object value) throws FilterSyntaxException {
        if (!(value instanceof List)) {
            throw new FilterSyntaxException("A JSON array was expected: " + value);
        }
        return (List<Object>) value;
    }

    /**
     * A LinkedHashMap keeps the object's property order, so conditions and bind numbers follow the
     * order of the filter.
     */
    private static Map<String, Object> tree(final JSONObject object) {
        final Map<String, Object> map = new LinkedHashMap<>();
        for (final String name : object.keySet()) {
            map.put(name, tree(object.get(name)));
        }
        return map;
    }

    private static Object tree(final Object value) {
        if (value instanceof JSONObject) {
            return tree((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            final List<Object> list = new ArrayList<>();
            for (final Object element : ((JSONArray) value).values()) {
                list.add(tree(element));
            }
            return list;
        }
        return value;
    }

    private static Object parse(final String json) throws FilterSyntaxException {
        try (JSONReader reader = new JSONStreamsProvider().jsonReader(json)) {
            // A filter must be exactly one JSON value; empty input and trailing text are both
            // rejected.
            if (!reader.hasNext()) {
                throw new FilterSyntaxException("The filter is empty");
            }
            final Object value = parse(reader, reader.next());
            if (reader.hasNext()) {
                throw new FilterSyntaxException("Unexpected text after the filter");
            }
            return value;
        } catch (final FilterSyntaxException e) {
            throw e;
        } catch (final Exception e) {
            throw new FilterSyntaxException(e);
        }
    }

    private static Object parse(final JSONReader reader, final JSONToken token) throws FilterSyntaxException {
        switch (token.type()) {
        case START_OBJECT:
            final Map<String, Object> object = new LinkedHashMap<>();
            // Inside an object each iteration reads the property-name token and then the token of
            // its value. A repeated property name replaces the earlier value but keeps its first
            // position.
            for (JSONToken next = reader.next(); next.type() != JSONToken.Type.END_OBJECT; next = reader.next()) {
                object.put(next.propertyName(), parse(reader, reader.next()));
            }
            return object;
        case START_ARRAY:
            final List<Object> array = new ArrayList<>();
            for (JSONToken next = reader.next(); next.type() != JSONToken.Type.END_ARRAY; next = reader.next()) {
                array.add(parse(reader, next));
            }
            return array;
        case STRING_VALUE:
            return token.stringValue();
        case NUMERIC_VALUE:
            // Numbers stay BigDecimal, so large or fractional values are bound without rounding.
            final BigDecimal number = token.numberValue();
            return number;
        case BOOLEAN_VALUE:
            return token.booleanValue();
        case NULL_VALUE:
            return null;
        default:
            throw new FilterSyntaxException("Unexpected " + token.type());
        }
    }

    /**
     * The binds and ordering of one filter being turned into SQL.
     */
    private static final class Context {
        private final String documentColumn;
        private final Set<String> used;
        private final Map<String, Object> values = new LinkedHashMap<>();
        /**
         * Filled only by $orderby and read by build and getWhereClause after the whole tree has
         * been walked.
         */
        private final List<String> orderBy = new ArrayList<>();

        Context(final String documentColumn, final Set<String> used) {
            this.documentColumn = documentColumn;
            this.used = used;
        }

        String column(final String name) throws FilterSyntaxException {
            final String column = identifier(name);
            return documentColumn == null ? column : "JSON_VALUE(" + documentColumn + ", '$." + column + "')";
        }

        String bind(final Object value) {
            String name;
            // Numbering starts after the binds this context already holds and skips names taken
            // elsewhere. For example, if used holds q_filter_1 from earlier, the first bind here
            // tries 1, finds it taken, and takes q_filter_2.
            int n = values.size() + 1;
            do {
                name = BIND_PREFIX + n++;
            } while (used.contains(name));
            // The name is recorded so that later binds, and later callers sharing the set, never
            // reuse it.
            used.add(name);
            values.put(name, value);
            return ":" + name;
        }
    }
}
