/*
 * Stand-in for the document store library (see CollectionDescriptor): evaluates a filter
 * document (a query by example) on the documents of a collection, and applies order by,
 * projection and merge patch. The library turns these into SQL/JSON; the stand-in's database
 * has no SQL/JSON, so they are evaluated here.
 */
package oracle.soda.rdbms.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import oracle.jdbc.driver.json.tree.JsonTree;
import oracle.json.parser.ExternalOperatorProvider;
import oracle.json.parser.PathParser;
import oracle.json.parser.QueryException;
import oracle.soda.OracleException;
import oracle.sql.json.OracleJsonArray;
import oracle.sql.json.OracleJsonNumber;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonValue;
import oracle.sql.json.OracleJsonValue.OracleJsonType;

/**
 * A filter: {"$query": {conditions}, "$orderby": {"$fields": [{"path", "order"}]}} or just the
 * conditions. Conditions are field: value (equality) or field: {operator: value}, and the
 * logical $and, $or, $nor, $not; $id selects by key.
 */
final class QueryByExample {

    private final OracleJsonObject query;
    private final OracleJsonArray orderFields;
    private final List<String> keys;
    private final ExternalOperatorProvider provider;

    QueryByExample(OracleJsonObject filter, ExternalOperatorProvider provider) throws OracleException {
        this.provider = provider;
        OracleJsonValue q = filter.get("$query");
        OracleJsonValue orderBy = filter.get("$orderby");
        if (q != null || orderBy != null) {
            query = q == null ? new JsonTree.ObjectValue() : object(q, "$query");
            orderFields = orderBy == null ? null : orderFields(orderBy);
        } else {
            query = filter;
            orderFields = null;
        }
        keys = keysOf(query.get("$id"));
        check(query);
    }

    private static final java.util.Set<String> FIELD_OPERATORS = java.util.Set.of("$eq", "$ne", "$gt", "$gte", "$lt",
        "$lte", "$in", "$nin", "$all", "$exists", "$size", "$elemMatch", "$not", "$regex", "$options", "$startsWith",
        "$type", "$mod");

    /**
     * Refuses an unknown operator anywhere in the filter before any document is read.
     */
    private void check(OracleJsonObject conditions) throws OracleException {
        for (Map.Entry<String, OracleJsonValue> e : conditions.entrySet()) {
            String name = e.getKey();
            OracleJsonValue value = e.getValue();
            switch (name) {
                case "$id":
                    break;
                case "$and":
                case "$or":
                case "$nor":
                    for (OracleJsonValue c : array(value, name)) {
                        check(object(c, name));
                    }
                    break;
                case "$not":
                    check(object(value, name));
                    break;
                default:
                    if (name.startsWith("$")) {
                        if (provider == null || !(provider.isOperator(name) || provider.isNonFieldQueryOperator(name, value))) {
                            throw new OracleException("unknown operator " + name);
                        }
                    } else {
                        checkField(value);
                    }
            }
        }
    }

    private void checkField(OracleJsonValue cond) throws OracleException {
        if (!isOperatorObject(cond)) {
            return;
        }
        for (Map.Entry<String, OracleJsonValue> e : cond.asJsonObject().entrySet()) {
            String op = e.getKey();
            if (!FIELD_OPERATORS.contains(op) && (provider == null || !provider.isOperator(op))) {
                throw new OracleException("unknown operator " + op);
            }
            if (op.equals("$not")) {
                checkField(e.getValue());
            } else if (op.equals("$elemMatch") && e.getValue().getOracleJsonType() == OracleJsonType.OBJECT) {
                if (isOperatorObject(e.getValue())) {
                    checkField(e.getValue());
                } else {
                    check(e.getValue().asJsonObject());
                }
            }
        }
    }

    private static OracleJsonObject object(OracleJsonValue v, String what) throws OracleException {
        if (v.getOracleJsonType() != OracleJsonType.OBJECT) {
            throw new OracleException(what + " must be an object");
        }
        return v.asJsonObject();
    }

    private static OracleJsonArray orderFields(OracleJsonValue orderBy) throws OracleException {
        // Only the form with a "$fields" array is read; SODA also accepts the short form of paths
        // mapped to 1 or -1, which this stub refuses with an exception.
        OracleJsonValue fields = object(orderBy, "$orderby").get("$fields");
        if (fields == null || fields.getOracleJsonType() != OracleJsonType.ARRAY) {
            throw new OracleException("$orderby needs a $fields array");
        }
        return fields.asJsonArray();
    }

    private static List<String> keysOf(OracleJsonValue id) throws OracleException {
        if (id == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        if (id.getOracleJsonType() == OracleJsonType.ARRAY) {
            for (OracleJsonValue v : id.asJsonArray()) {
                list.add(keyText(v));
            }
        } else {
            list.add(keyText(id));
        }
        return list;
    }

    private static String keyText(OracleJsonValue v) throws OracleException {
        switch (v.getOracleJsonType()) {
            case STRING: return v.asJsonString().getString();
            case DECIMAL: return v.asJsonNumber().bigDecimalValue().toPlainString();
            default: throw new OracleException("$id takes keys (strings)");
        }
    }

    /**
     * The keys named by $id, or null when there is no $id.
     */
    List<String> getKeys() {
        return keys;
    }

    boolean hasOrderBy() {
        return orderFields != null;
    }

    boolean matches(OracleJsonValue doc) throws OracleException {
        return matchesAll(doc, query);
    }

    // ------------------------------------------------------------------ conditions

    private boolean matchesAll(OracleJsonValue doc, OracleJsonObject conditions) throws OracleException {
        for (Map.Entry<String, OracleJsonValue> e : conditions.entrySet()) {
            if (!matchesOne(doc, e.getKey(), e.getValue())) {
                return false;
            }
        }
        return true;
    }

    private boolean matchesOne(OracleJsonValue doc, String name, OracleJsonValue cond) throws OracleException {
        switch (name) {
            case "$id":
                return true; // selected by key
            case "$and":
                for (OracleJsonValue c : array(cond, name)) {
                    if (!matchesAll(doc, object(c, name))) {
                        return false;
                    }
                }
                return true;
            case "$or":
                for (OracleJsonValue c : array(cond, name)) {
                    if (matchesAll(doc, object(c, name))) {
                        return true;
                    }
                }
                return false;
            case "$nor":
                for (OracleJsonValue c : array(cond, name)) {
                    if (matchesAll(doc, object(c, name))) {
                        return false;
                    }
                }
                return true;
            case "$not":
                return !matchesAll(doc, object(cond, name));
            default:
                if (name.startsWith("$")) {
                    if (provider != null && (provider.isOperator(name) || provider.isNonFieldQueryOperator(name, cond))) {
                        throw new OracleException("operator " + name + " needs SQL/JSON, which this database does not run");
                    }
                    throw new OracleException("unknown operator " + name);
                }
                return fieldMatches(resolve(doc, name), cond);
        }
    }

    private static OracleJsonArray array(OracleJsonValue v, String op) throws OracleException {
        if (v.getOracleJsonType() != OracleJsonType.ARRAY) {
            throw new OracleException(op + " takes an array");
        }
        return v.asJsonArray();
    }

    private static boolean isOperatorObject(OracleJsonValue cond) {
        if (cond.getOracleJsonType() != OracleJsonType.OBJECT || cond.asJsonObject().isEmpty()) {
            return false;
        }
        for (String k : cond.asJsonObject().keySet()) {
            if (!k.startsWith("$")) {
                return false;
            }
        }
        return true;
    }

    private boolean fieldMatches(List<OracleJsonValue> values, OracleJsonValue cond) throws OracleException {
        if (!isOperatorObject(cond)) {
            return equalsAny(values, cond);
        }
        OracleJsonObject ops = cond.asJsonObject();
        for (Map.Entry<String, OracleJsonValue> e : ops.entrySet()) {
            if (!operator(values, e.getKey(), e.getValue(), ops)) {
                return false;
            }
        }
        return true;
    }

    private boolean operator(List<OracleJsonValue> values, String op, OracleJsonValue arg, OracleJsonObject ops)
        throws OracleException {
        switch (op) {
            case "$eq": return equalsAny(values, arg);
            case "$ne": return !equalsAny(values, arg);
            case "$gt": return compareAny(values, arg, c -> c > 0);
            case "$gte": return compareAny(values, arg, c -> c >= 0);
            case "$lt": return compareAny(values, arg, c -> c < 0);
            case "$lte": return compareAny(values, arg, c -> c <= 0);
            case "$in":
                for (OracleJsonValue a : array(arg, op)) {
                    if (equalsAny(values, a)) {
                        return true;
                    }
                }
                return false;
            case "$nin":
                for (OracleJsonValue a : array(arg, op)) {
                    if (equalsAny(values, a)) {
                        return false;
                    }
                }
                return true;
            case "$all":
                for (OracleJsonValue a : array(arg, op)) {
                    if (!equalsAny(values, a)) {
                        return false;
                    }
                }
                return !array(arg, op).isEmpty();
            case "$exists": {
                boolean wanted = arg != OracleJsonValue.FALSE && !(arg instanceof OracleJsonNumber && ((OracleJsonNumber) arg).doubleValue() == 0);
                return values.isEmpty() != wanted;
            }
            case "$size":
                for (OracleJsonValue v : values) {
                    if (v.getOracleJsonType() == OracleJsonType.ARRAY
                        && v.asJsonArray().size() == ((OracleJsonNumber) arg).intValue()) {
                        return true;
                    }
                }
                return false;
            case "$elemMatch":
                for (OracleJsonValue v : values) {
                    if (v.getOracleJsonType() != OracleJsonType.ARRAY) {
                        continue;
                    }
                    for (OracleJsonValue item : v.asJsonArray()) {
                        boolean ok = isOperatorObject(arg)
                            ? fieldMatches(Collections.singletonList(item), arg)
                            : item.getOracleJsonType() == OracleJsonType.OBJECT && matchesAll(item, object(arg, op));
                        if (ok) {
                            return true;
                        }
                    }
                }
                return false;
            case "$not":
                return !fieldMatches(values, arg);
            case "$regex": {
                Pattern p = pattern(arg, ops.get("$options"));
                for (OracleJsonValue v : scalars(values)) {
                    if (v.getOracleJsonType() == OracleJsonType.STRING && p.matcher(v.asJsonString().getString()).find()) {
                        return true;
                    }
                }
                return false;
            }
            case "$options":
                return true; // read with $regex
            case "$startsWith":
                for (OracleJsonValue v : scalars(values)) {
                    if (v.getOracleJsonType() == OracleJsonType.STRING && arg.getOracleJsonType() == OracleJsonType.STRING
                        && v.asJsonString().getString().startsWith(arg.asJsonString().getString())) {
                        return true;
                    }
                }
                return false;
            case "$type":
                for (OracleJsonValue v : values) {
                    if (typeMatches(v, arg)) {
                        return true;
                    }
                }
                return false;
            case "$mod": {
                OracleJsonArray a = array(arg, op);
                long divisor = ((OracleJsonNumber) a.get(0)).longValue();
                long remainder = ((OracleJsonNumber) a.get(1)).longValue();
                if (divisor == 0) {
                    throw new OracleException("$mod by 0");
                }
                for (OracleJsonValue v : scalars(values)) {
                    if (v instanceof OracleJsonNumber && ((OracleJsonNumber) v).longValue() % divisor == remainder) {
                        return true;
                    }
                }
                return false;
            }
            default:
                if (provider != null && provider.isOperator(op)) {
                    throw new OracleException("operator " + op + " needs SQL/JSON, which this database does not run");
                }
                throw new OracleException("unknown operator " + op);
        }
    }

    private static Pattern pattern(OracleJsonValue arg, OracleJsonValue options) throws OracleException {
        if (arg.getOracleJsonType() != OracleJsonType.STRING) {
            throw new OracleException("$regex takes a string");
        }
        int flags = 0;
        if (options != null && options.getOracleJsonType() == OracleJsonType.STRING) {
            String o = options.asJsonString().getString();
            flags |= o.contains("i") ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
            flags |= o.contains("m") ? Pattern.MULTILINE : 0;
            flags |= o.contains("s") ? Pattern.DOTALL : 0;
            flags |= o.contains("x") ? Pattern.COMMENTS : 0;
        }
        try {
            return Pattern.compile(arg.asJsonString().getString(), flags);
        } catch (PatternSyntaxException e) {
            throw new OracleException("invalid $regex: " + e.getMessage());
        }
    }

    /**
     * $type by name ("string", "number", ...) or by BSON type number.
     */
    private static boolean typeMatches(OracleJsonValue v, OracleJsonValue type) {
        String name = type.getOracleJsonType() == OracleJsonType.STRING ? type.asJsonString().getString()
            : type instanceof OracleJsonNumber ? bsonTypeName(((OracleJsonNumber) type).intValue()) : "";
        switch (v.getOracleJsonType()) {
            case STRING: return name.equals("string");
            case DOUBLE:
            case FLOAT: return name.equals("double") || name.equals("number");
            case DECIMAL: return name.equals("number") || name.equals("int") || name.equals("long") || name.equals("decimal");
            case OBJECT: return name.equals("object");
            case ARRAY: return name.equals("array");
            case BINARY: return v.asJsonBinary().isId() ? name.equals("objectId") : name.equals("binData");
            case TRUE:
            case FALSE: return name.equals("bool");
            case NULL: return name.equals("null");
            case DATE:
            case TIMESTAMP:
            case TIMESTAMPTZ: return name.equals("date");
            default: return false;
        }
    }

    private static String bsonTypeName(int code) {
        switch (code) {
            case 1: return "double";
            case 2: return "string";
            case 3: return "object";
            case 4: return "array";
            case 5: return "binData";
            case 7: return "objectId";
            case 8: return "bool";
            case 9: return "date";
            case 10: return "null";
            case 16: return "int";
            case 18: return "long";
            case 19: return "decimal";
            default: return "";
        }
    }

    /**
     * The values to compare: each value, and the items of each array value.
     */
    private static List<OracleJsonValue> scalars(List<OracleJsonValue> values) {
        List<OracleJsonValue> out = new ArrayList<>();
        for (OracleJsonValue v : values) {
            out.add(v);
            if (v.getOracleJsonType() == OracleJsonType.ARRAY) {
                out.addAll(v.asJsonArray());
            }
        }
        return out;
    }

    private static boolean equalsAny(List<OracleJsonValue> values, OracleJsonValue wanted) {
        if (wanted == OracleJsonValue.NULL && values.isEmpty()) {
            return true;
        }
        for (OracleJsonValue v : scalars(values)) {
            if (same(v, wanted)) {
                return true;
            }
        }
        return false;
    }

    private interface Test {
        boolean ok(int comparison);
    }

    private static boolean compareAny(List<OracleJsonValue> values, OracleJsonValue bound, Test test) {
        for (OracleJsonValue v : scalars(values)) {
            Integer c = compare(v, bound);
            if (c != null && test.ok(c)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ values

    /**
     * The values at a path; an array on the way is entered (each item, or the item a numeric step
     * names).
     */
    static List<OracleJsonValue> resolve(OracleJsonValue doc, String path) throws OracleException {
        String[] steps;
        try {
            steps = new PathParser(path).splitSteps(true);
        } catch (QueryException e) {
            throw new OracleException(e.getMessage());
        }
        List<OracleJsonValue> out = new ArrayList<>();
        resolve(doc, steps, 0, out);
        return out;
    }

    private static void resolve(OracleJsonValue v, String[] steps, int i, List<OracleJsonValue> out) {
        if (i == steps.length) {
            out.add(v);
            return;
        }
        String step = steps[i];
        if (v.getOracleJsonType() == OracleJsonType.OBJECT) {
            OracleJsonValue child = v.asJsonObject().get(step);
            if (child != null) {
                resolve(child, steps, i + 1, out);
            }
        } else if (v.getOracleJsonType() == OracleJsonType.ARRAY) {
            OracleJsonArray a = v.asJsonArray();
            String index = step.startsWith("[") ? step.substring(1, step.length() - 1) : step;
            if (index.equals("*")) {
                for (OracleJsonValue item : a) {
                    resolve(item, steps, i + 1, out);
                }
            } else if (index.matches("\\d+")) {
                int n = Integer.parseInt(index);
                if (n < a.size()) {
                    resolve(a.get(n), steps, i + 1, out);
                }
            }
            if (!step.startsWith("[")) {
                for (OracleJsonValue item : a) {
                    if (item.getOracleJsonType() == OracleJsonType.OBJECT) {
                        resolve(item, steps, i, out);
                    }
                }
            }
        }
    }

    private static boolean isNumber(OracleJsonValue v) {
        return v instanceof OracleJsonNumber;
    }

    private static boolean isDate(OracleJsonValue v) {
        OracleJsonType t = v.getOracleJsonType();
        return t == OracleJsonType.DATE || t == OracleJsonType.TIMESTAMP || t == OracleJsonType.TIMESTAMPTZ;
    }

    private static boolean isBoolean(OracleJsonValue v) {
        return v == OracleJsonValue.TRUE || v == OracleJsonValue.FALSE;
    }

    static boolean same(OracleJsonValue a, OracleJsonValue b) {
        Integer c = compare(a, b);
        if (c != null) {
            return c == 0;
        }
        if (a.getOracleJsonType() != b.getOracleJsonType()) {
            return false;
        }
        switch (a.getOracleJsonType()) {
            case OBJECT: {
                OracleJsonObject x = a.asJsonObject();
                OracleJsonObject y = b.asJsonObject();
                if (x.size() != y.size()) {
                    return false;
                }
                List<String> xk = new ArrayList<>(x.keySet());
                List<String> yk = new ArrayList<>(y.keySet());
                if (!xk.equals(yk)) {
                    return false;
                }
                for (String k : xk) {
                    if (!same(x.get(k), y.get(k))) {
                        return false;
                    }
                }
                return true;
            }
            case ARRAY: {
                OracleJsonArray x = a.asJsonArray();
                OracleJsonArray y = b.asJsonArray();
                if (x.size() != y.size()) {
                    return false;
                }
                for (int i = 0; i < x.size(); i++) {
                    if (!same(x.get(i), y.get(i))) {
                        return false;
                    }
                }
                return true;
            }
            default:
                return a.getOracleJsonType() == OracleJsonType.NULL || a.equals(b);
        }
    }

    /**
     * The order of two scalars of the same kind (numbers, strings, dates, binaries, booleans);
     * null when they cannot be compared.
     */
    static Integer compare(OracleJsonValue a, OracleJsonValue b) {
        if (isNumber(a) && isNumber(b)) {
            return JsonTree.compareNumbers((OracleJsonNumber) a, (OracleJsonNumber) b);
        }
        if (a.getOracleJsonType() == OracleJsonType.STRING && b.getOracleJsonType() == OracleJsonType.STRING) {
            return Integer.signum(a.asJsonString().getString().compareTo(b.asJsonString().getString()));
        }
        if (isDate(a) && isDate(b)) {
            return ((JsonTree.DateTimeValue) a).getOffsetDateTime().toInstant()
                .compareTo(((JsonTree.DateTimeValue) b).getOffsetDateTime().toInstant());
        }
        if (a.getOracleJsonType() == OracleJsonType.BINARY && b.getOracleJsonType() == OracleJsonType.BINARY) {
            return Integer.signum(Arrays.compareUnsigned(a.asJsonBinary().getBytes(), b.asJsonBinary().getBytes()));
        }
        if (isBoolean(a) && isBoolean(b)) {
            return Boolean.compare(a == OracleJsonValue.TRUE, b == OracleJsonValue.TRUE);
        }
        return null;
    }

    /**
     * Rank of a kind of value in a sort: null, numbers, strings, objects, arrays, binaries,
     * booleans, dates.
     */
    private static int rank(OracleJsonValue v) {
        if (v == null || v.getOracleJsonType() == OracleJsonType.NULL) {
            return 0;
        }
        if (isNumber(v)) {
            return 1;
        }
        switch (v.getOracleJsonType()) {
            case STRING: return 2;
            case OBJECT: return 3;
            case ARRAY: return 4;
            case BINARY: return 5;
            case TRUE:
            case FALSE: return 6;
            default: return 7;
        }
    }

    private static int sortCompare(OracleJsonValue a, OracleJsonValue b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return Integer.compare(ra, rb);
        }
        if (a == null || b == null) {
            return 0;
        }
        Integer c = compare(a, b);
        return c == null ? a.toString().compareTo(b.toString()) : c;
    }

    /**
     * Sorts rows by the $orderby fields; a missing field sorts first.
     */
    <T> void sort(List<T> rows, java.util.function.Function<T, OracleJsonValue> content) throws OracleException {
        final List<String> paths = new ArrayList<>();
        final List<Boolean> descending = new ArrayList<>();
        for (OracleJsonValue f : orderFields) {
            OracleJsonObject field = object(f, "$fields");
            // Each entry gives only "path" and "order" here; SODA also reads "datatype" and
            // "maxLength" to convert the value before sorting, whereas here values sort as stored,
            // first by kind and then by value.
            paths.add(field.getString("path", null));
            descending.add("desc".equalsIgnoreCase(field.getString("order", "asc")));
        }
        final Map<T, OracleJsonValue[]> sortKeys = new java.util.IdentityHashMap<>();
        for (T row : rows) {
            OracleJsonValue[] k = new OracleJsonValue[paths.size()];
            for (int i = 0; i < k.length; i++) {
                List<OracleJsonValue> values = resolve(content.apply(row), paths.get(i));
                k[i] = sortValue(values, descending.get(i));
            }
            sortKeys.put(row, k);
        }
        Comparator<T> cmp = (x, y) -> {
            OracleJsonValue[] kx = sortKeys.get(x);
            OracleJsonValue[] ky = sortKeys.get(y);
            for (int i = 0; i < kx.length; i++) {
                int c = sortCompare(kx[i], ky[i]);
                if (c != 0) {
                    return descending.get(i) ? -c : c;
                }
            }
            return 0;
        };
        rows.sort(cmp);
    }

    /**
     * The value a row sorts by: for an array its smallest item ascending, its largest descending.
     */
    private static OracleJsonValue sortValue(List<OracleJsonValue> values, boolean descending) {
        OracleJsonValue best = null;
        for (OracleJsonValue v : values) {
            List<OracleJsonValue> items = v.getOracleJsonType() == OracleJsonType.ARRAY && !v.asJsonArray().isEmpty()
                ? v.asJsonArray() : Collections.singletonList(v);
            for (OracleJsonValue item : items) {
                if (best == null || (descending ? sortCompare(item, best) > 0 : sortCompare(item, best) < 0)) {
                    best = item;
                }
            }
        }
        return best;
    }

    // ------------------------------------------------------------------ projection and patch

    /**
     * Keeps the fields a projection includes (name: 1) or drops those it excludes (name: 0).
     */
    static OracleJsonValue project(OracleJsonValue doc, OracleJsonObject spec) throws OracleException {
        boolean include = false;
        for (Map.Entry<String, OracleJsonValue> e : spec.entrySet()) {
            if (!e.getKey().equals("_id") && truthy(e.getValue())) {
                include = true;
            }
        }
        if (include) {
            JsonTree.ObjectValue out = new JsonTree.ObjectValue();
            for (Map.Entry<String, OracleJsonValue> e : spec.entrySet()) {
                if (truthy(e.getValue())) {
                    copyPath(doc, out, steps(e.getKey()), 0);
                }
            }
            OracleJsonValue id = doc.asJsonObject().get("_id");
            OracleJsonValue idSpec = spec.get("_id");
            if (id != null && (idSpec == null || truthy(idSpec))) {
                JsonTree.ObjectValue withId = new JsonTree.ObjectValue();
                withId.put("_id", id);
                for (Map.Entry<String, OracleJsonValue> e : out.entrySet()) {
                    withId.put(e.getKey(), e.getValue());
                }
                return withId;
            }
            return out;
        }
        OracleJsonValue copy = copy(doc);
        for (Map.Entry<String, OracleJsonValue> e : spec.entrySet()) {
            removePath(copy, steps(e.getKey()), 0);
        }
        return copy;
    }

    private static boolean truthy(OracleJsonValue v) {
        if (v instanceof OracleJsonNumber) {
            return ((OracleJsonNumber) v).doubleValue() != 0;
        }
        return v != OracleJsonValue.FALSE && v != OracleJsonValue.NULL;
    }

    private static String[] steps(String path) throws OracleException {
        try {
            return new PathParser(path).splitSteps(false);
        } catch (QueryException e) {
            throw new OracleException(e.getMessage());
        }
    }

    private static void copyPath(OracleJsonValue from, JsonTree.ObjectValue to, String[] steps, int i) {
        if (from.getOracleJsonType() != OracleJsonType.OBJECT) {
            return;
        }
        OracleJsonValue child = from.asJsonObject().get(steps[i]);
        if (child == null) {
            return;
        }
        if (i == steps.length - 1) {
            to.put(steps[i], child);
        } else if (child.getOracleJsonType() == OracleJsonType.OBJECT) {
            OracleJsonValue existing = to.get(steps[i]);
            JsonTree.ObjectValue sub = existing instanceof JsonTree.ObjectValue ? (JsonTree.ObjectValue) existing
                : new JsonTree.ObjectValue();
            copyPath(child, sub, steps, i + 1);
            if (!sub.isEmpty()) {
                to.put(steps[i], sub);
            }
        }
    }

    private static void removePath(OracleJsonValue v, String[] steps, int i) {
        if (v.getOracleJsonType() != OracleJsonType.OBJECT) {
            return;
        }
        if (i == steps.length - 1) {
            v.asJsonObject().remove(steps[i]);
            return;
        }
        OracleJsonValue child = v.asJsonObject().get(steps[i]);
        if (child != null) {
            removePath(child, steps, i + 1);
        }
    }

    static OracleJsonValue copy(OracleJsonValue v) {
        switch (v.getOracleJsonType()) {
            case OBJECT: {
                JsonTree.ObjectValue o = new JsonTree.ObjectValue();
                for (Map.Entry<String, OracleJsonValue> e : v.asJsonObject().entrySet()) {
                    o.put(e.getKey(), copy(e.getValue()));
                }
                return o;
            }
            case ARRAY: {
                JsonTree.ArrayValue a = new JsonTree.ArrayValue();
                for (OracleJsonValue item : v.asJsonArray()) {
                    a.add(copy(item));
                }
                return a;
            }
            default:
                return v;
        }
    }

    /**
     * Applies a JSON merge patch (RFC 7396): an object patch sets its members, null removes one.
     */
    static OracleJsonValue mergePatch(OracleJsonValue target, OracleJsonValue patch) {
        if (patch.getOracleJsonType() != OracleJsonType.OBJECT) {
            return patch;
        }
        JsonTree.ObjectValue out = new JsonTree.ObjectValue();
        if (target != null && target.getOracleJsonType() == OracleJsonType.OBJECT) {
            for (Map.Entry<String, OracleJsonValue> e : target.asJsonObject().entrySet()) {
                out.put(e.getKey(), e.getValue());
            }
        }
        for (Map.Entry<String, OracleJsonValue> e : patch.asJsonObject().entrySet()) {
            if (e.getValue() == OracleJsonValue.NULL) {
                out.remove(e.getKey());
            } else {
                out.put(e.getKey(), mergePatch(out.get(e.getKey()), e.getValue()));
            }
        }
        return out;
    }
}
