/*
 * rewrite walks the filter once through rewriteConditions, which hands logical lists to
 * rewriteList and each field condition to rewriteCondition. Every step builds new documents rather
 * than editing the ones it reads. Only after that walk does rewriteId look at the top level of the
 * result, where it may swap _id for $id. translatePathString is separate and turns a dotted path
 * into a SODA path string. Geo operators also read and set the logged flag and writer held in the
 * shared options.
 */
package oracle.ml;

import java.util.Map;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Rewrites a Mongo query filter into a SODA filter (QBE). The two languages share most
 * operators; what differs is rewritten: regular expressions become $regex with $options, and
 * with idRewrite a top-level _id equality or $in becomes a $id key selection, so the key column
 * is used.
 */
public final class MongoSodaFilter {

    private static final String ID = "_id";

    private MongoSodaFilter() {
    }

    /**
     * Returns null for a null filter; otherwise options must not be null, since it is read before
     * any field is looked at.
     */
    public static BsonDocument rewrite(BsonDocument filter, FilterRewriteOptions options)
        throws MongoSodaException {
        if (filter == null) {
            return null;
        }
        BsonDocument out = rewriteConditions(filter, options);
        // The _id step runs on the rewritten result, so a regex _id has already become { $regex,
        // ... } and is left alone, since only $eq, $in or a plain value qualify.
        if (options.isIdRewrite()) {
            rewriteId(out);
        }
        return out;
    }

    private static BsonDocument rewriteConditions(BsonDocument filter, FilterRewriteOptions options)
        throws MongoSodaException {
        BsonDocument out = new BsonDocument();
        for (Map.Entry<String, BsonValue> e : filter.entrySet()) {
            String name = e.getKey();
            BsonValue value = e.getValue();
            // Logical operators recurse into their lists, the listed operators keep their argument
            // as is, and any other key is taken as a field path whose condition is rewritten.
            switch (name) {
                case "$and":
                case "$or":
                case "$nor":
                    out.put(name, rewriteList(name, value, options));
                    break;
                case "$expr":
                case "$comment":
                case "$jsonSchema":
                case "$text":
                case "$where":
                    out.put(name, value);
                    break;
                default:
                    out.put(name, rewriteCondition(value, options));
            }
        }
        return out;
    }

    private static BsonArray rewriteList(String name, BsonValue value, FilterRewriteOptions options)
        throws MongoSodaException {
        // A non-array, an empty array such as $or: [], or any element that is not a document is
        // rejected.
        if (!value.isArray() || value.asArray().isEmpty()) {
            throw MongoSodaException.buildException(MongoMessage.RR_INVALID_ARGUMENT, name, "filter");
        }
        BsonArray list = new BsonArray();
        for (BsonValue item : value.asArray()) {
            if (!item.isDocument()) {
                throw MongoSodaException.buildException(MongoMessage.RR_INVALID_ARGUMENT, name, "filter");
            }
            list.add(rewriteConditions(item.asDocument(), options));
        }
        return list;
    }

    /**
     * Only the first key decides: { $gt: 1, a: 2 } is read as operators, while { a: 1, $gt: 2 }
     * and {} are literal values to equal.
     */
    private static boolean isOperatorDocument(BsonValue value) {
        return value.isDocument() && !value.asDocument().isEmpty()
            && value.asDocument().getFirstKey().startsWith("$");
    }

    /**
     * The condition on one field: a value to equal, or a document of operators.
     */
    private static BsonValue rewriteCondition(BsonValue value, FilterRewriteOptions options)
        throws MongoSodaException {
        // A bare regular expression /ab/i becomes { $regex: "ab", $options: "i" }.
        if (value.isRegularExpression()) {
            return regex(value.asRegularExpression().getPattern(), value.asRegularExpression().getOptions());
        }
        if (!isOperatorDocument(value)) {
            // Plain values, literal documents and arrays are equality matches and are kept
            // unchanged.
            return value;
        }
        BsonDocument ops = value.asDocument();
        BsonDocument out = new BsonDocument();
        for (Map.Entry<String, BsonValue> e : ops.entrySet()) {
            String op = e.getKey();
            BsonValue arg = e.getValue();
            switch (op) {
                case "$regex": {
                    String pattern;
                    // $options is looked up wherever it sits in the document, so it works before
                    // or after $regex; when the argument is itself a regex its flags are appended,
                    // e.g. { $regex: /a/m, $options: "i" } gives "im".
                    String flags = ops.containsKey("$options") ? ops.getString("$options").getValue() : "";
                    if (arg.isRegularExpression()) {
                        pattern = arg.asRegularExpression().getPattern();
                        flags = flags + arg.asRegularExpression().getOptions();
                    } else if (arg.isString()) {
                        pattern = arg.asString().getValue();
                    } else {
                        throw MongoSodaException.buildException(MongoMessage.RR_INVALID_TYPE, op,
                                                                arg.getBsonType().toString());
                    }
                    out.putAll(regex(pattern, flags));
                    break;
                }
                // The $regex case already wrote the options, so $options adds nothing here; on its
                // own it is an error.
                case "$options":
                    if (!ops.containsKey("$regex")) {
                        throw MongoSodaException.buildException(MongoMessage.RR_MISSING_ARGUMENT, "$regex", "$options");
                    }
                    break;
                case "$not":
                    // $not recurses, so $not: /x/ becomes $not: { $regex: "x" }.
                    out.put(op, rewriteCondition(arg, options));
                    break;
                case "$elemMatch":
                    if (!arg.isDocument()) {
                        throw MongoSodaException.buildException(MongoMessage.RR_INVALID_TYPE, op,
                                                                arg.getBsonType().toString());
                    }
                    // An operator document such as { $gt: 5 } tests scalar elements and is
                    // rewritten as a condition; otherwise it holds field conditions on element
                    // documents and is rewritten like a whole filter.
                    out.put(op, isOperatorDocument(arg) ? rewriteCondition(arg, options)
                        : rewriteConditions(arg.asDocument(), options));
                    break;
                case "$near":
                case "$nearSphere":
                case "$geoWithin":
                case "$geoIntersects":
                case "$within":
                    // Geo queries are recorded once per filter in the request log.
                    if (!options.isGeoLogged() && options.getWriter() != null) {
                        options.getWriter().put("geo", op);
                        options.setIsGeoLogged(true);
                    }
                    out.put(op, arg);
                    break;
                default:
                    // Other operators such as $gt or $in are copied with their arguments
                    // untouched.
                    out.put(op, arg);
            }
        }
        return out;
    }

    private static BsonDocument regex(String pattern, String flags) {
        BsonDocument out = new BsonDocument("$regex", new BsonString(pattern));
        // Null or empty flags leave $options out instead of writing an empty one.
        if (flags != null && !flags.isEmpty()) {
            out.put("$options", new BsonString(flags));
        }
        return out;
    }

    /**
     * A top-level _id that names keys (equality, $eq or $in of key values) selects by key.
     */
    private static void rewriteId(BsonDocument filter) {
        // Only a top-level _id is considered; an _id inside $and or $or keeps its normal form.
        BsonValue id = filter.get(ID);
        if (id == null) {
            return;
        }
        BsonValue keys = null;
        // Only a single-operator document qualifies, { $eq: k } or { $in: [ ... ] }; { $gt: k } or
        // two operators leave _id as it is.
        if (id.isDocument() && id.asDocument().size() == 1) {
            BsonDocument op = id.asDocument();
            if (op.containsKey("$eq")) {
                keys = key(op.get("$eq"));
            } else if (op.containsKey("$in") && op.get("$in").isArray()) {
                BsonArray list = new BsonArray();
                for (BsonValue v : op.getArray("$in")) {
                    BsonValue k = key(v);
                    // One unusable value abandons the whole rewrite and leaves _id unchanged,
                    // because dropping it from the key list would change which documents match.
                    if (k == null) {
                        return;
                    }
                    list.add(k);
                }
                keys = list;
            }
        } else if (!id.isDocument() && !id.isArray()) {
            keys = key(id);
        }
        if (keys != null) {
            // The swap is made in the document that rewrite returns.
            filter.remove(ID);
            filter.put("$id", keys);
        }
    }

    private static BsonValue key(BsonValue value) {
        // Null means BsonJsonUtils does not accept the value as a key; accepted keys are passed on
        // as strings.
        if (value == null || BsonJsonUtils.validKeyValue(value, false) == null) {
            return null;
        }
        String key = BsonJsonUtils.getKeyAsString(value);
        return key == null ? null : new BsonString(key);
    }

    /**
     * A Mongo path (a.b.c) as a SODA path: a step that is not a plain name is quoted.
     */
    public static String translatePathString(String path) {
        StringBuilder sb = new StringBuilder();
        // The -1 limit keeps empty steps, so "a..b" splits into a, "" and b, and the empty step is
        // written as "".
        for (String step : path.split("\\.", -1)) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            if (step.matches("[A-Za-z_$][A-Za-z0-9_$]*")) {
                sb.append(step);
            } else {
                // Backslashes are escaped before quotes, so the escapes added for quotes are not
                // doubled: x"y becomes "x\"y", and "b c" is quoted whole.
                sb.append('"').append(step.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
        }
        return sb.toString();
    }
}
