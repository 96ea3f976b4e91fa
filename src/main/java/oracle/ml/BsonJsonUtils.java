/*
 * Converts MongoDB-style BSON values into Oracle JSON values, pulls _id keys out of documents and
 * query filters and normalizes them, and evaluates filters, sorts and numeric updates on BSON
 * values in memory. transferValue walks a value tree recursively and hands binaries, object ids,
 * dates and other types to small private converters. match, arith and the sort code rely on
 * valueToDecimal, whose ArithmeticException for NaN and infinities is the signal to fall back to
 * double arithmetic. They also rely on compareTo or BsonComparator, which first rank values by
 * type through the shared cmpOrder table and only then compare contents. Apart from BsonComparator
 * instances, the static fields are constants or lookup tables built at class load.
 */
package oracle.ml;

import jakarta.json.JsonException;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.regex.Pattern;

import oracle.jdbc.driver.json.tree.OracleJsonBinaryImpl;
import oracle.json.common.Message;
import oracle.json.util.ByteArray;
import oracle.ml.oson.BsonOsonCodecFactory;
import oracle.sql.VECTOR;
import oracle.sql.json.OracleJsonArray;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonValue;

import org.bson.BinaryVector;
import org.bson.BsonArray;
import org.bson.BsonBinary;
import org.bson.BsonBinarySubType;
import org.bson.BsonBoolean;
import org.bson.BsonDateTime;
import org.bson.BsonDecimal128;
import org.bson.BsonDocument;
import org.bson.BsonDocumentWriter;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonNull;
import org.bson.BsonNumber;
import org.bson.BsonObjectId;
import org.bson.BsonReader;
import org.bson.BsonRegularExpression;
import org.bson.BsonString;
import org.bson.BsonTimestamp;
import org.bson.BsonType;
import org.bson.BsonValue;
import org.bson.UuidRepresentation;
import org.bson.internal.UuidHelper;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

/**
 * Utility class for bson to json conversion
 */
public final class BsonJsonUtils {

    /**
     * BsonNull instance cached
     */
    public static final BsonNull BSON_NULL_VALUE = new BsonNull();

    /**
     * _id is the key field name for SODA
     */
    public final static String MONGO_ID_FIELD = "_id";

    /**
     * constant for length of a MongoDB id field 
     */
    public final static int MONGO_ID_LENGTH = 12;

    /**
     * constant for length of a UUID key
     */
    public final static int BINARY_UUID_SIZE = 16;
    /**
     * Character length of a UUID in its hyphenated text form: 32 hex digits plus 4 hyphens.
     */
    public final static int STRING_UUID_SIZE = 36;

    /**
     * Private so the class cannot be instantiated; every other member is static or a nested type.
     */
    private BsonJsonUtils() {
    }

    // Validates if the name is a valid SQL identifier, used as JSON column
    // name, for instance
    public static void validateVarName(String name) throws MongoSodaException {

        // Walks the name by code point rather than by char, so a supplementary character is judged
        // as a whole. Only ASCII is restricted: any code point above 127 passes in every position.
        // An empty name passes because the loop never runs. For example, "col_1" passes, while
        // "Col", "_col" and "a-b" fail at 'C', '_' and '-' respectively.
        int i, c;
        for (i = 0; i < name.length(); i += Character.charCount(c)) {
            c = name.codePointAt(i);
            // The first code point must be a lowercase ASCII letter. This test runs before the
            // underscore shortcut, so a leading underscore or digit is rejected.
            if ((i == 0) && (c < 'a' || c > 'z') && (c <= 127)) {
                throw new MongoSodaException(MongoMessage.RR_INVALID_VAR_NAME);
            }
            // After the first position, underscores are allowed anywhere.
            if (c == '_') {
                continue;
            }
            // Any remaining ASCII code point must be a letter of either case or a digit.
            if ((c < 'A' || c > 'Z') && 
                (c < 'a' || c > 'z') && 
                (c < '0' || c > '9') &&
                (c <= 127))

                throw new MongoSodaException(MongoMessage.RR_INVALID_VAR_NAME);
        }
    }

    /**
     * Convert a number value to a BigDecimal instance
     *
     * @param bval BsonValue instance, must be a number
     * @return BigDecimal instance
     **/
    public static BigDecimal valueToDecimal(BsonValue bval) {
        // convert doubles to decimals
        if (bval.isDouble()) {
            // BigDecimal.valueOf uses Double.toString, so 0.1 becomes 0.1 and not the exact binary
            // expansion. NaN and infinities throw ArithmeticException here.
            double dval = bval.asDouble().doubleValue();
            if (Double.isNaN(dval) || Double.isInfinite(dval)) {
                throw new ArithmeticException("NaN or infinite double");
            }
            return BigDecimal.valueOf(dval);
        }
        // convert any to decimal
        if (!bval.isDecimal128())  {
            // Only int32 and int64 reach this line, and they go through Double.toString, so the
            // result carries a scale: int32 5 becomes "5.0" and then BigDecimal 5.0. Any
            // non-number type makes asNumber throw BsonInvalidOperationException.
            return new BigDecimal(String.valueOf(asNumber(bval).doubleValue()));
        }
        // handle bson decimal's signed zero values
        Decimal128 decval = bval.asDecimal128().getValue();
        // Both signed zeros map to BigDecimal.ZERO. BigDecimal has no negative zero, and
        // Decimal128.bigDecimalValue rejects negative zero with ArithmeticException.
        if (decval.equals(Decimal128.POSITIVE_ZERO) ||
            decval.equals(Decimal128.NEGATIVE_ZERO)) {

            return BigDecimal.ZERO;
        }
        // NaN and infinite Decimal128 values throw ArithmeticException here. Several callers in
        // this class catch it and take a double or null fallback.
        return decval.bigDecimalValue();
    }

    /**
     * Transfers a BsonValue into a JDBC JsonValue.
     *
     * @param value source BsonValue instance
     * @param jsonFactory factory used to create the JSON values
     * @return destination JsonValue instance
     **/
    public static OracleJsonValue transferValue(final BsonValue value,
                                                OracleJsonFactory jsonFactory) {
        // A null legacy representation leaves subtype-3 UUID bytes exactly as stored.
        return transferValue(value, jsonFactory, null);
    }

    /**
     * Same conversion, plus an optional UUID byte-order setting that applies only to legacy
     * subtype-3 binaries, at any nesting depth.
     */
    public static OracleJsonValue transferValue(final BsonValue value,
                                                OracleJsonFactory jsonFactory,
                                                UuidRepresentation legacyUuidRepresentation) {
        // Recurses through arrays and documents, building new Oracle containers element by
        // element, and maps each scalar to the matching factory value. Types with no direct Oracle
        // counterpart go through extended JSON text in the default branch.
        switch (value.getBsonType()) {
        case ARRAY:
            OracleJsonArray array =jsonFactory.createArray(); 
            for (BsonValue item: value.asArray()) {
                array.add(transferValue(item, jsonFactory, legacyUuidRepresentation));
            }
            return array;
         case DOCUMENT:
            OracleJsonObject object = jsonFactory.createObject();
            for (Map.Entry<String, BsonValue> entry: value.asDocument().entrySet()) {
                object.put(entry.getKey(), transferValue(entry.getValue(), jsonFactory, legacyUuidRepresentation));
            }
            return object;
        case DOUBLE:
            return jsonFactory.createDouble(value.asDouble().getValue());
        case STRING:
            return jsonFactory.createString(value.asString().getValue());
        case BOOLEAN:
            return jsonFactory.createBoolean(value.asBoolean().getValue());
         case NULL:
            return jsonFactory.createNull();
        case INT32:
            // Both integer widths are stored as Oracle decimal numbers, not as doubles.
            return jsonFactory.createDecimal(value.asInt32().getValue());
        case INT64:
            return jsonFactory.createDecimal(value.asInt64().getValue());
        case DECIMAL128:
            try {
                // valueToDecimal throws ArithmeticException for NaN and infinities, so those
                // Decimal128 values are stored as doubles instead.
                return jsonFactory.createDecimal(valueToDecimal(value));
            } catch (ArithmeticException ae) {
                return jsonFactory.createDouble(value.asDecimal128().getValue().doubleValue());
            }

        case BINARY:
            // Subtype dispatch happens in transferBinary; the legacy UUID setting matters only
            // there.
            return transferBinary(value.asBinary(), jsonFactory, legacyUuidRepresentation);
        case OBJECT_ID:
            return transferObjectId(value);
        case DATE_TIME:
            return transferDateTime(value, jsonFactory);
        default:
            // Every other BSON type, such as regular expressions, timestamps, min and max keys or
            // JavaScript, is rendered as extended JSON and parsed back.
            return transferEJsonValue(value, jsonFactory);
        }
    }

    /**
     * Chooses the Oracle form by binary subtype. Subtype 0 (generic) becomes plain JSON binary, 3
     * and 4 (legacy and standard UUID) become id binaries, and 9 becomes a vector. Any other
     * subtype is rejected with IllegalArgumentException.
     */
    private static OracleJsonValue transferBinary(final BsonBinary binary,
                                                  OracleJsonFactory jsonFactory,
                                                  UuidRepresentation legacyUuidRepresentation) {
        final byte subtype = binary.getType();
        switch (subtype) {
        case 0:
            return jsonFactory.createBinary(binary.getData());
        case 3: 
        case 4:
            byte[] uuidBytes = binary.getData();
            // Only subtype 3 is rewritten, and only when a legacy representation is given. The
            // bytes are decoded with that byte order into a UUID and re-encoded in standard order,
            // so the stored id equals the one a subtype-4 UUID of the same value would produce.
            if (subtype == 3 && legacyUuidRepresentation != null) {
                UUID uuid = UuidHelper.decodeBinaryToUuid(uuidBytes, subtype, legacyUuidRepresentation);
                uuidBytes = UuidHelper.encodeUuidToBinary(uuid, UuidRepresentation.STANDARD);
            }
            return createJsonId(uuidBytes);
        case 9: // BINARY_VECTOR
            return transferVector(binary, jsonFactory);
        default:
            throw new IllegalArgumentException("Unsupported BSON binary subtype: " +
                                               Byte.toString(subtype));
        }
    }

    /**
     * Wraps raw id bytes, either the ObjectId bytes or a UUID binary's bytes, as an Oracle binary
     * JSON value; transferBinary and transferObjectId both end here.
     */
    private static OracleJsonValue createJsonId(byte[] bytes) {
        return new OracleJsonBinaryImpl(bytes, true);
    }

    private static OracleJsonValue transferVector(final BsonBinary binary,
                                                  OracleJsonFactory jsonFactory) {
        // Only INT8 and FLOAT32 vectors convert; other data types such as packed bits raise
        // IllegalArgumentException. A SQLException from the VECTOR factory is rethrown as that
        // same unchecked type, so callers face a single exception type.
        try {
            BinaryVector vector = binary.asVector();
            switch (vector.getDataType()) {
              case INT8:
                return jsonFactory.createValue(VECTOR.ofInt8Values(vector.asInt8Vector().getData()));
              case FLOAT32:
                return jsonFactory.createValue(VECTOR.ofFloat32Values(vector.asFloat32Vector().getData()));
              default:
                throw new IllegalArgumentException("Unsupported BSON vector data type: " +
                                                   vector.getDataType());
            }
        } catch (SQLException e) {
            throw new IllegalArgumentException("Unable to convert BSON vector", e);
        }
    }

    private static OracleJsonValue transferObjectId(final BsonValue value) {
        // ObjectId.toByteArray yields the 12-byte id, which is stored as an id binary like UUID
        // keys are.
        return createJsonId(value.asObjectId().getValue().toByteArray());
    }

    private static OracleJsonValue transferDateTime(final BsonValue value,
                                                    OracleJsonFactory jsonFactory) {
        try {
            // The epoch-millisecond value is turned into an OffsetDateTime. If the factory rejects
            // it with IllegalArgumentException, the same instant is kept as its
            // OffsetDateTime.toString text instead.
            return jsonFactory.createTimestampTZ(BsonOsonCodecFactory.toOffsetDateTime(value.asDateTime().getValue()));
        } catch (IllegalArgumentException e) {
            return jsonFactory.createString(BsonOsonCodecFactory.toOffsetDateTime(value.asDateTime().getValue()).toString());
        }
    }

    private static OracleJsonValue transferEJsonValue(final BsonValue value,
                                                      OracleJsonFactory jsonFactory) {
        // toJson works only on whole documents, so the value is wrapped under a "value" field,
        // serialized in extended mode, parsed by the Oracle factory and then unwrapped. A
        // BsonTimestamp, for instance, arrives as an object with a "$timestamp" member rather than
        // as a native scalar.
        BsonDocument wrapper = new BsonDocument("value", value);
        JsonWriterSettings settings = JsonWriterSettings.builder().outputMode(JsonMode.EXTENDED).build();
        OracleJsonObject object = jsonFactory.createJsonTextValue(
            new StringReader(wrapper.toJson(settings))).asJsonObject();
        return object.get("value");
    }


    /**
     * Inserts a document key into a document using the given OSON id. 
     *
     * @param doc the given document instance
     * @param soid key string in raw or hex format. _id conversion is based on a
     * couple of heuristics.
     */
    public static boolean insertKey(BsonDocument doc, String soid) {
        final String MONGO_ID_FIELD = "_id";
        // Returns false only when either argument is null; any non-null key is stored and replaces
        // an existing _id.
        if (soid != null && doc != null) {
            int slen = soid.length();
            // Key shape is decided by length and by ByteArray.isHex. 24 hex characters become an
            // ObjectId, 32 become a UUID binary, and anything else, including non-hex strings of
            // those lengths, stays a string.
            if (slen == 24 && ByteArray.isHex(soid)) {
                // If we have a heapy looking mongo ID, convert
                // from hex-string, add as _id value...
                ObjectId okey = new ObjectId(soid);
                doc.put(MONGO_ID_FIELD, new BsonObjectId(okey));

                return true;
            } else if (slen == 32 && ByteArray.isHex(soid)) {
                // 128bits in hex-format
                BsonBinary ukey = makeUUID(ByteArray.hexToRaw(soid));
                // The 32 hex characters decode into 16 raw bytes, stored as a standard-subtype
                // UUID binary, the same form getKeyAsString renders back as hex.
                doc.put(MONGO_ID_FIELD, ukey);

                return true;
            } else {
                // use as _id string value...
                doc.put(MONGO_ID_FIELD, new BsonString(soid));

                return true;
            }
        }

        return false;
    }

    /**
     * Produces the canonical text form of a key, or null when the key has no text form. ObjectIds
     * give 24 hex digits and standard UUIDs 32, the two lengths insertKey checks for.
     */
    static String getKeyAsString(BsonValue bkey) {
        BsonType vtype = bkey.getBsonType();
        switch (vtype) {
          case DOUBLE: { 
            // Only whole-valued finite doubles have a key form: 42.0 becomes "42" and 1.5E3
            // becomes "1500". A value like 2.5 keeps a positive scale and breaks out to return
            // null.
            double d = bkey.asDouble().doubleValue();
            if (!Double.isInfinite(d) && !Double.isNaN(d))  {
                BigDecimal bd = BigDecimal.valueOf(d).stripTrailingZeros();
                if (bd.scale() <= 0) {
                    return bd.toPlainString();
                }
                break;
            }
            // NaN and infinities fall through to the decimal conversion
          }
          // Reached directly for Decimal128, and by fall-through for NaN or infinite doubles;
          // valueToDecimal throws for both kinds of special value, which yields null. Whole values
          // print without an exponent, so Decimal128 1.00E+2 strips to 1E+2 and becomes "100".
          case DECIMAL128:
              try {
                  BigDecimal dec128 = valueToDecimal(bkey).stripTrailingZeros();
                  if (dec128.scale() > 0) {
                      break;
                  }
                  return dec128.toPlainString();
              } catch (ArithmeticException ae) {
                  // oracle doesn't support NaN or Infinities
                  break;
              }
            
          case STRING:
            return bkey.asString().getValue();
          case INT32:
            return Integer.toString(bkey.asInt32().getValue());
          case INT64:
            return Long.toString(bkey.asInt64().getValue());

          // GUIDs are supported...
          case BINARY: 
            BsonBinary bval = bkey.asBinary();
            // Only standard-subtype UUIDs qualify and are rendered as lowercase hex; every other
            // binary subtype returns null.
            if (bval.getType() == BsonBinarySubType.UUID_STANDARD.getValue()) {
                  return ByteArray.rawToLowerHex(bval.getData());
            }
            break;

          case OBJECT_ID:
            return bkey.asObjectId().getValue().toHexString();
          default:
            break;
        }
        return null;
    }

    /**
     * Extracts the key value from a document  as a string value
     *
     * @param doc the given document instance
     * @return key string value
     */
    public static String extractKey(BsonDocument doc) {
        // Accepts _id as either a bare value or a one-entry operator document, and in the latter
        // case only $eq is honored, since any other single key makes get return null. So {_id: 5}
        // and {_id: {$eq: 5}} both give "5", while {_id: {$gt: 5}} and _id documents with two or
        // more entries give null.
        if (doc != null && doc.containsKey(MONGO_ID_FIELD)) {
            BsonValue bkey = doc.get(MONGO_ID_FIELD);
            if (bkey != null && bkey.isDocument()) {
                BsonDocument keyexpr = bkey.asDocument();
                if (keyexpr.size() != 1) {
                    return null;
                }
                bkey = keyexpr.get("$eq");
            }
            if (bkey != null) {
                return getKeyAsString(bkey);
            }
        }
        return null;
    }

    /**
     * Returns the key unchanged when it is acceptable as an _id, and null otherwise; a null key
     * stays null. Outside duality views this admits Decimal128, int32, int64, double, string,
     * date, boolean and ObjectId values, plus binaries of subtype 3 or 4. Arrays, nulls, regular
     * expressions, documents and other binaries are refused.
     */
    public static BsonValue validKeyValue(BsonValue key, boolean dualityView) {
        if (key == null) {
            return key;
        }

        // Duality views also accept whole documents and binaries of any subtype.
        if (dualityView && (key.isDocument() || key.isBinary())) {
            return key;
        }
        if (key.isDecimal128() || isNumber(key) || key.isString() || key.isDateTime() || key.isBoolean() || key.isObjectId()) {
            return key;
        } 
        if (key.isBinary()) {
            byte sub = key.asBinary().getType();
            if (sub == 3 || sub == 4) {
                // these binary data are supported as _id since they are
                // used as GUIDs (16 bytes in length)
                return key;
            }
        }
        return null;
    }

    /**
     * Extracts the key value from a document as a BsonValue
     *
     * @param doc the given document instance
     * @param dualityView whether documents and any binaries are accepted as keys
     * @return key BsonValue instance
     */
    public static BsonValue getKeyValue(BsonDocument doc, boolean dualityView) {
        // A null document and a document without _id both reach validKeyValue as null and come
        // back null.
        BsonValue key = null;
        if (doc != null) {
            key = doc.get(MONGO_ID_FIELD);  
        }
        return validKeyValue(key, dualityView);
    }

    /**
     * Searches for _id key attribute in a query filter and extracts it.
     *
     * @param doc the given document instance
     * @return key BsonValue instance
     */
    static BsonValue getKeyFromFilter(BsonDocument doc) {
        // Mutates the filter: when a usable key is found, its _id condition is removed from the
        // filter. Only a top-level _id, or one inside a leading $and, is seen; a null or empty
        // filter gives null.
        if (doc == null || doc.isEmpty()) {
            return null;
        }

        BsonValue key = doc.get(MONGO_ID_FIELD);
        if (key != null) {
            if (key.isArray()) {
                // cannot handle!!
                return null;
            }
            if (key.isDocument()) {
                // Two cases: key spec like {$eq: } or direct key like{_id:{a:"a"}}
                BsonDocument keyexpr = key.asDocument();
                if (keyexpr.size() != 1) {
                    // must be direct key
                    return null;
                }
                // For a one-entry document only a $eq operand is a key. Any other operator leaves
                // key null, and the method returns null with the filter untouched.
                key = keyexpr.get("$eq");
            }
            if (key != null) {
                // Should flip the "dualityView" flag to true if you want
                // to allow non-GUID objects and binaries as key fields
                key = validKeyValue(key, false);
                // A key value validKeyValue refuses, such as a regular expression, returns null
                // and leaves _id in the filter.
                if (key != null) {
                    // don't create keyfilter on id
                    doc.remove(MONGO_ID_FIELD);
                }
            }
            return key;
        }
        // The doc is known to be non-empty here, so getFirstKey is defined. $and is examined only
        // when it is the first entry.
        if (doc.getFirstKey().equals("$and")) {
            BsonValue val = doc.get("$and");
            if (!val.isArray()) {
                // ill formed $and
                return null;
            }
            BsonArray array = val.asArray();
            // Each document element is searched recursively, which strips _id from that element;
            // the first element that yields a key ends the loop.
            for (int i = 0; i < array.size(); i++) {
                val = array.get(i);
                if (val.isDocument()) {
                    BsonDocument subDoc = val.asDocument();
                    key = getKeyFromFilter(subDoc);
                    if (key != null) {
                        if (subDoc.isEmpty()) {
                            // nothing left in the subDoc
                            array.remove(i);
                        }
                        // Example: {$and: [{_id: 7}, {a: 1}]} yields 7. The emptied first element
                        // is dropped, the single remaining {a: 1} replaces $and, and the filter
                        // becomes {a: 1}.
                        if (array.size() == 1) {
                            // only one left in the array
                            val = array.get(0);
                            if (val.isDocument()) {
                                // add the rest in doc
                                doc.remove("$and");
                                doc.putAll(val.asDocument());
                            }
                        }
                        return key;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns an integer value of a given key
     *
     * @param cmd the given document instance
     * @param key the key name
     * @param defaultVal default value in case of no key
     * @return the value as either an integer or an exception is thrown
     */
    public static int getNumAsInt32(BsonDocument cmd, String key, int defaultVal,
      boolean positive)
      throws MongoSodaException {
        int intVal;
        // A missing key yields defaultVal without the positive check.
        if (!cmd.containsKey(key)) {
            return defaultVal;
        }

        BsonValue val = cmd.get(key);
        switch (val.getBsonType()) {
          case DOUBLE : {
            // Doubles must be whole and fit in an int. 3.0 gives 3 and 3.5 fails the rint test;
            // NaN fails it too, because NaN never equals itself. 3e10 or an infinity passes rint
            // but fails the range check after Math.round.
            double dval = val.asDouble().getValue();
            if (Math.rint(dval) != dval) {
                throw MongoSodaException.buildException(MongoMessage.RR_INVALID_VALUE, 
                    Double.toString(dval), key);
            }
            long lval = Math.round(dval);
            if (lval > Integer.MAX_VALUE || lval < Integer.MIN_VALUE) {
                throw MongoSodaException.buildException(MongoMessage.RR_INVALID_VALUE,
                    Double.toString(dval), key);
            }
            intVal = (int) lval;
            break;
          }
          case INT32:
            intVal = val.asInt32().getValue();
            break;
          case INT64:  {
            long lval = val.asInt64().getValue();
            if (lval > Integer.MAX_VALUE || lval < Integer.MIN_VALUE) {
                throw MongoSodaException.buildException(MongoMessage.RR_INVALID_VALUE, 
                    Long.toString(lval), key);
            }
            intVal = (int) lval;
            break;
           }
           case DECIMAL128: {
                try {
                    // intValueExact throws ArithmeticException for a nonzero fraction or a value
                    // outside int range, and valueToDecimal throws it for NaN and infinities; all
                    // of these become RR_INVALID_VALUE. A Decimal128 7.0 passes because its
                    // fraction is zero.
                    BigDecimal bdval = valueToDecimal(val);
                    intVal = bdval.intValueExact();
                } catch (ArithmeticException e) {
                    throw MongoSodaException.buildException(MongoMessage.RR_INVALID_VALUE, 
                        val.toString(), key);
                }
                break;
           }
           default: 
                // Strings, booleans, nulls and every other type are rejected as the wrong type
                // rather than the wrong value.
                throw MongoSodaException.buildException(MongoMessage.RR_INVALID_TYPE,
                    key, val.getBsonType().toString());
        }
        // ensure value is positive if asked so
        if (positive && intVal < 0) {
            // Zero passes the positive check; only negatives are rejected.
            throw MongoSodaException.buildException(MongoMessage.RR_INVALID_VALUE, 
                Integer.toString(intVal), key);
        }
        return intVal;
    }

    /**
     * Returns boolean value of a given key
     *
     * @param cmd the given document instance
     * @param key the key name
     * @param defaultVal default value in case of no key
     * @return the value as either a boolean or an exception is thrown
     */
    public static boolean getAsBoolean(BsonDocument cmd, String key, boolean defaultVal)
      throws MongoSodaException {
        return getAsBoolean(cmd, key, defaultVal, false);
    }

    /**
     * isProject makes strings and nulls, which are accepted elsewhere, into type errors. Numbers
     * are true when nonzero and booleans are returned as is, while Decimal128 and other types
     * always end in RR_INVALID_TYPE.
     */
    public static boolean getAsBoolean(BsonDocument cmd, String key, boolean defaultVal,
      boolean isProject)
      throws MongoSodaException {
        if (!cmd.containsKey(key)) {
            return defaultVal;
        }

        BsonValue val = cmd.get(key);
        switch (val.getBsonType()) {
          case INT32: {
            int ix = asNumber(val).intValue();
            return (ix != 0);
          }
          case INT64: {
            long lx = asNumber(val).longValue();
            return (lx != 0);
          }
          case DOUBLE: {
            double dx = asNumber(val).doubleValue();
            return (dx != 0);
          }
          // Outside projections any string, even an empty one, counts as true. Inside them,
          // control falls through to the NULL case, whose break leads to the type error.
          case STRING:
            if (!isProject) {
                return true;
            }
          case NULL:
            // Outside projections a null value behaves like an absent key.
            if (!isProject) {
                return defaultVal;
            }
            break;
          case BOOLEAN:
            return val.asBoolean().getValue();
          default:
            break;
        }
        throw MongoSodaException.buildException(MongoMessage.RR_INVALID_TYPE, key, val.getBsonType().toString());
    }

    public static BigDecimal getAsBigDecimal(BsonValue bval) 
      throws MongoSodaException {
        // Returns null for null and for non-number values, Decimal128 included, since isNumber
        // admits only int32, int64 and double. Integers convert exactly. Doubles go through
        // Double.toString, so 0.1 stays 0.1, and a NaN or infinite double makes BigDecimal.valueOf
        // throw NumberFormatException.
        if (bval == null) {
            return null;
        }
        if (!isNumber(bval)) {
            return null;
        }
        BsonNumber bnum = asNumber(bval);

        if (bnum.isInt32()) {
            return new BigDecimal(bnum.intValue());
        } else if (bnum.isInt64()) {
            return new BigDecimal(bnum.longValue());
        } else {
            return BigDecimal.valueOf(bnum.doubleValue());
        }
    }


    public static String getAsString(BsonValue bval) throws MongoSodaException {
        // Gives the text that $regex matches against: strings as is, numbers through
        // getAsBigDecimal, dates as UTC ISO-8601 without the trailing Z, and booleans as true or
        // false. Decimal128, null, documents, arrays, binaries and other types return null.
        if (bval == null) {
            return null;
        }
        if (bval.isString()) {
            return bval.asString().getValue();
        }
        if (isNumber(bval)) {
            // Int32 5 gives "5" and double 2.5 gives "2.5", while a whole double keeps its
            // Double.toString scale, so 5.0 gives "5.0".
            return getAsBigDecimal(bval).toString();
        }
        if (bval.isDateTime()) {
            long tickcount = bval.asDateTime().getValue();
            Instant ival = Instant.ofEpochMilli(tickcount);
            String tstamp = ival.toString();
            // Instant.toString ends in Z for UTC; removing it leaves a zone-less local form.
            if (tstamp.endsWith("Z")) {
                tstamp = tstamp.substring(0, tstamp.length()-1);
            }
            return tstamp;
        }
        if (bval.isBoolean()) {
            return(bval.asBoolean().getValue() ? "true" :"false");
        }
        return null;
    }

    public static BsonValue getBsonValue(Object aval) {
        // Maps plain Java values to BSON. A Java null becomes BsonNull, Date and Instant become
        // millisecond date-times, and BigDecimal becomes Decimal128, whose constructor throws
        // NumberFormatException for a value it cannot represent. Any other class, such as Float or
        // Short, yields null.
        BsonValue bval = null;
        if (aval == null) {
            bval = BsonNull.VALUE;
        } else if (aval instanceof String) {
            bval = new BsonString((String) aval);
        } else if (aval instanceof Boolean) {
            if ((Boolean) aval)
                bval = BsonBoolean.TRUE;
            else
                bval = BsonBoolean.FALSE;
        } else if (aval instanceof Integer) {
            bval = new BsonInt32((Integer) aval);
        } else if (aval instanceof Long) {
            bval = new BsonInt64((Long) aval);
        } else if (aval instanceof Double) {
            bval = new BsonDouble((Double) aval);
        } else if (aval instanceof Date) {
            bval = new BsonDateTime(((Date) aval).getTime());
        } else if (aval instanceof Instant) {
            bval = new BsonDateTime(((Instant) aval).toEpochMilli());
        } else if (aval instanceof BigDecimal) {
            bval = new BsonDecimal128(new Decimal128((BigDecimal) aval));
        }

        return bval;
    }

    public static BsonBinary makeUUID(byte[] uuid) {
        // Wraps the bytes as a subtype-4 (standard) UUID binary without checking their length.
        return new BsonBinary(BsonBinarySubType.UUID_STANDARD, uuid);
    }

    public static long dateStringToMillis(String sdate)
      throws DateTimeParseException {
        // Text without a trailing Z is first read as a zone-less local date-time taken as UTC. If
        // that fails, for instance because the text carries a +02:00 offset, the offset parser
        // takes over. Text ending in Z goes straight to OffsetDateTime, which reads Z as a zero
        // offset. Text that neither parser accepts raises DateTimeParseException.
        if (!sdate.endsWith("Z")) {
            try {
                LocalDateTime dval = LocalDateTime.parse(sdate);
                return dval.toInstant(ZoneOffset.UTC).toEpochMilli();
            } catch (DateTimeParseException dtpe) {
                // fall back to parsing with an offset
            }
        }
        OffsetDateTime xval = OffsetDateTime.parse(sdate);
        return xval.toInstant().toEpochMilli();
    }

    // Performs an addition of two bson values if the multi arg is false. Performs
    // multiplication if the multi arg is true
    public static BsonValue arith(final BsonValue v1, final BsonValue v2, boolean multi) {
      // BsonDecimal128 is also a BsonNumber, so this test admits Decimal128 together with int32,
      // int64 and double; any other pair returns null.
      if (v1 instanceof BsonNumber && v2 instanceof BsonNumber) {
          // If any of the args is decimal128, perform fixed point arithmetic.
          // If the conversion to decimal fails, fall back to double arithmetic.
          if (v1.isDecimal128() || v2.isDecimal128()) {
              try {
                  BigDecimal bd1 = valueToDecimal(v1);
                  BigDecimal bd2 = valueToDecimal(v2);
                  BigDecimal bd;
                  
                  if (multi) {
                      bd = bd1.multiply(bd2);
                  } else {
                      bd = bd1.add(bd2);
                  }
                  // Example: Decimal128 1.10 plus int32 2 gives 3.10, since the int goes through
                  // "2.0" and the sum keeps scale 2.
                  return new BsonDecimal128(new Decimal128(bd));
              } catch (ArithmeticException ae) {
                  // oracle doesn't support NaN or Infinities
                  // fallback to double arithmetic
              }
          }
          // Reached when neither operand is Decimal128, or when one was NaN or infinite. A
          // Decimal128 NaN plus 1 gives NaN here, which the remainder test below returns as a
          // BsonDouble.
          double d1 = numberToDouble(v1);
          double d2 = numberToDouble(v2);
          double d;
          if (multi) {
              d = d1*d2;
          } else {
              d = d1+d2;
          }

          // Trivial check on whether integers need to be returned from the
          // result. d%1 == 0 will reject nan and Infinite numbers.
          // Also, reject integers greater or lesser than max long.
          // TODO: Can use bignums instead
          if ((d%1.0 != 0.0) || (d > Long.MAX_VALUE) || (d < Long.MIN_VALUE) ||
            v1.isDouble() || v2.isDouble()) {
              return new BsonDouble(d);
          }
          // Whole results keep integer types. Int32 2 plus int32 3 gives int32 5, int32 2147483647
          // plus 1 leaves int range and gives int64 2147483648, and any int64 operand gives int64.
          // Any double operand was already returned as a double above, even when the result is
          // whole, so 2 plus 3.0 gives 5.0.
          if (v1.isInt64() || v2.isInt64() || (d > Integer.MAX_VALUE) || (d < Integer.MIN_VALUE)) {
              return new BsonInt64((long)d);
          }
          return new BsonInt32((int)d); 

      }
      return null;
    }

    public static int compareTo(final BsonValue v1in, final BsonValue v2in) {
        // Returns 0 when equal, plus or minus 1 for values in the same type group, and plus or
        // minus 2 when the groups differ; match relies on that distinction. A Java null compares
        // as BSON null.
        BsonValue v1 = v1in != null ? v1in : BSON_NULL_VALUE;
        BsonValue v2 = v2in != null ? v2in : BSON_NULL_VALUE;
        int t1 = v1.getBsonType().getValue(), t2 = v2.getBsonType().getValue();

        // Map the BSON types to their comparison order
        t1 = cmpOrder[t1];
        // cmpOrder turns type codes into group ranks. Int32, int64, double and Decimal128 share
        // rank 3, so numbers of different widths compare by value. Rising rank puts null first,
        // then numbers, strings, documents, arrays, binaries, ObjectIds, booleans, dates,
        // timestamps and regular expressions.
        t2 = cmpOrder[t2];
        if (t1 != t2) {
            // A result of plus or minus 2 never equals 1 or -1, so $gt, $lt, $gte and $lte in
            // match are false across types, while $ne is true. For example, int32 5 against string
            // "5" gives -2, since numbers rank below strings.
            return (t1 > t2 ? 2 : -2);
        }

        int comp = 0;
        switch (t1) {
          case 3: { // numbers
            // Special cases for decimal128. If the values are convertible to
            // decimal, perform that comparison
            if (v1.isDecimal128() || v2.isDecimal128()) {
                try {
                    BigDecimal bd1 = valueToDecimal(v1);
                    BigDecimal bd2 = valueToDecimal(v2);
                    // BigDecimal.compareTo ignores scale, so Decimal128 2.0 and int32 2 compare
                    // equal.
                    return bd1.compareTo(bd2);
                } catch (ArithmeticException ae) {
                    // oracle also does not support nan etc on decimals or double
                    // values, so we fall thru to double comparison
                }
            }
            // NaN sorts below every other number and equals only NaN.
            double d1 = numberToDouble(v1), d2 = numberToDouble(v2);
            if (Double.isNaN(d1) || Double.isNaN(d2)) {
                return Double.isNaN(d1) ? (Double.isNaN(d2) ? 0 : -1) : 1;
            }
            // The difference only decides the sign; its size is discarded.
            double d = d1 - d2;
            if (d != 0.0) {
                return d > 0.0 ? 1 : -1;
            }
            return 0;
          }
          case 8: { // object ids
            comp = v1.asObjectId().compareTo(v2.asObjectId());
            break;
          }
          case 9: // booleans
            return v1.asBoolean().compareTo(v2.asBoolean());
          case 10: // dates
            comp = v1.asDateTime().compareTo(v2.asDateTime());
            break;
          case 5: { // documents
            // comare all the fields of both the objects
            Iterator<Map.Entry<String,BsonValue>> itr1 = v1.asDocument().entrySet().iterator();
            Iterator<Map.Entry<String,BsonValue>> itr2 = v2.asDocument().entrySet().iterator();
            Map.Entry<String,BsonValue> en1;
            Map.Entry<String,BsonValue> en2;
            comp = 0;
            while (comp == 0 && itr1.hasNext()) {
                en1 = itr1.next();
                if (!itr2.hasNext()) {
                    // same fields upto now, but itr1 has more field, so
                    // this loses (assume fieldorder doesnt matter)
                    return 1;
                }
                en2 = itr2.next();
                comp = compareTo(en1.getValue(), en2.getValue());
                // Only a type mismatch (±2) stops the scan before the field names are checked. If
                // the values are equal or differ by ±1, the keys are compared next, and a key
                // difference overrides the value result.
                if (comp < -1 || comp > 1) {
                    // only values are being filtered
                    // type differences already filtered out
                    break;
                }
                // Example: {a: 1} against {b: 1} ties on value, then "a" sorting before "b" gives
                // -1. {a: 1} against {a: 2} ends the loop with -1 from the values.
                int kcomp = en1.getKey().compareTo(en2.getKey());
                if (kcomp != 0) {
                    comp = kcomp;
                    break;
                }
            }
            if (comp == 0 && itr2.hasNext()) {
                // same fields upto now, but itr2 has more fields, so v1 comes
                // first.
                return -1;
            }
            break;
          }
          case 4: // strings
            comp = v1.asString().compareTo(v2.asString());
            break;
          case 6: { // arrays
            BsonArray a1 = v1.asArray();
            BsonArray a2 = v2.asArray();
            int l1 = a1.size(), l2 = a2.size();
            for (int i = 0; i < l1 && i < l2; i++) {
                // An element comparison is returned as is, so a type mismatch inside the arrays
                // still surfaces as plus or minus 2; [1, 2] against [1, 2, 3] ties on the common
                // prefix and gives -1 by length.
                comp = compareTo(a1.get(i), a2.get(i));
                if (comp != 0) {
                    // The current elements are not the same.
                    return comp;
                }
            }

            // compare by their length: the shorter array is the smaller one
            comp = l1 - l2;
            break;
          }

          // Groups without a case, such as timestamps, regular expressions and nulls, treat any
          // two members as equal.
          default: {
            return 0;
          }
        }
        // Library comparisons can return any magnitude, such as String.compareTo's character
        // difference, so the result is folded to plus or minus 1.
        if (comp == 0) {
            return 0;
        }
        return comp > 0 ? 1 : -1;
    }

    /**
     * True when every char is an ASCII digit. An empty string would pass, but StringTokenizer
     * never yields empty tokens. Digit runs too long for an int pass here and then fail in
     * Integer.parseInt.
     */
    private static boolean isArrayIndexStep(final String num) {
        for (int i = 0; i < num.length(); i++) {
            char c = num.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Tests val against pattern. A non-document pattern means equality. A document pattern is
     * decided by its first key alone, either a field path or a $ operator, and recursion handles
     * nested operators and logical combinations. key names an array-filter identifier that must
     * appear as the first path segment; it is cleared once used, and a mismatch throws. A null val
     * stands for an absent field.
     */
    public static boolean match(BsonValue val, final BsonValue pattern, String key)
      throws MongoSodaException {

        if (!pattern.isDocument()) {
            return compareTo(val, pattern) == 0;
        }
        // Keys are unique names
        BsonDocument doc = pattern.asDocument();
        // An empty pattern matches everything, unless an array-filter identifier is still waiting
        // to be matched.
        if (doc.isEmpty()) {
            if (key == null) {
                return true;
            } else {
                throw new MongoSodaException("ArrayFilter " + key + " not found");
            }
        }
        String op1 = doc.getFirstKey();
        BsonValue value = doc.get(op1);
        if (!op1.startsWith("$")) {
            // Dotted path: each segment steps into a document field, or, on an array, either
            // indexes it by number or tries the rest of the path on every element.
            if (op1.contains(".")) {
                StringTokenizer paths = new StringTokenizer(op1, ".");
                String token;
                while (paths.hasMoreTokens()) {
                    token = paths.nextToken();
                    if (key != null) {
                        if (key.equals(token)) {
                            // doesnt have to skip []; that is handled previously.
                            // should only handle [..]
                            key = null;
                        } else {
                            throw new MongoSodaException("Invalid filter");
                        }
                        // move on, key has been handled
                    } else {
                        if (val.isDocument()) {
                            // A missing field leaves val null. When more segments follow, the
                            // path does not match.
                            val = val.asDocument().get(token);
                            if (val == null && paths.hasMoreTokens()) {
                                return false;
                            }
                        } else if (val.isArray()) {
                            // A numeric segment indexes the array; an index past the end fails the
                            // match instead of throwing.
                            if (isArrayIndexStep(token)  ) {
                                int idx;
                                try {
                                    idx = Integer.parseInt(token);
                                } catch ( NumberFormatException e) {
                                    throw new MongoSodaException(e);
                                }
                                if (idx < 0 || idx >= val.asArray().size()) {
                                    return false;
                                }
                                val = val.asArray().get(idx);
                            } else {
                                // A named segment on an array rebuilds the remaining path and
                                // tries it against every element, matching if any element does.
                                // With val {a: [{b: 1}, {b: 2}]} and pattern {"a.b": 2}, segment a
                                // reaches the array, the rest "b" is tested as {b: 2} on each
                                // element, and the second element matches.
                                BsonArray bArr = val.asArray();
                                BsonDocument bDoc = new BsonDocument();
                                StringBuilder str = new StringBuilder();
                                str.append(token);
                                while (paths.hasMoreTokens()) {
                                    str.append(".").append(paths.nextToken());
                                }
                                String matchKey = str.toString();
                                for (BsonValue bVal : bArr) {
                                    bDoc.put(matchKey, value);
                                    if (match(bVal, bDoc, key)) {
                                        return true;
                                    }
                                }
                                return false;
                            }
                        } else {
                            return false;
                        }
                    }
                }
                // Create a match(val, value); use the returned boolean result as is
                if (value.isDocument()) {
                    BsonDocument vdoc = value.asDocument();
                    if (vdoc.size() > 0 && vdoc.getFirstKey().startsWith("$")) {
                        return match(val, value, null);
                    }
                }
                // When the last segment is absent, val is null, which compareTo treats as BSON
                // null, so {"a.b": null} matches a document with no b under a.
                return compareTo(val, value) == 0;
            }
            // Single-field path with no pending identifier: an absent field or a non-document val
            // fails at once.
            if (key == null) {
                if (!val.isDocument()) {
                    return false;
                }
                val = val.asDocument().get(op1);
                if (val == null) {
                    return false;
                }
                if (value.isDocument()) {
                    BsonDocument vdoc = value.asDocument();
                    if (vdoc.size() > 0 && vdoc.getFirstKey().startsWith("$")) {
                        return match(val, value, null);
                    }
                }
                // A field matches by whole-value equality or, when it holds an array, by equality
                // with any element, so {tags: "x"} matches tags ["x", "y"].
                if (compareTo(val, value) == 0) {
                    return true;
                }
                if (!val.isArray()) {
                    return false;
                }
                // TODO: op queries on arrays, $ specials?
                BsonArray arr = val.asArray();
                for (BsonValue v : arr) {
                    if (compareTo(v, value) == 0) {
                        return true;
                    }
                }
                return false;
            } else if (key.equals(op1)) { // key.equals(op1): skip the first key
                // The field is the array-filter identifier itself, so val is already the element
                // being filtered and is compared directly.
                if (value.isDocument()) {
                    BsonDocument vdoc = value.asDocument();
                    if (vdoc.size() > 0 && vdoc.getFirstKey().startsWith("$")) {
                        return match(val, value, null);
                    }
                }
                return compareTo(val, value) == 0;
            } else {
                // this thread followed a numeric array step, it should end on the step key
                throw new MongoSodaException("Invalid filter");
            }
        }
        // Operator patterns. Comparison operators reuse compareTo, whose plus or minus 2 for a
        // type mismatch keeps the range operators false across types.
        switch (op1) {
          case "$eq":
            return (compareTo(val, value) == 0);
          case "$gte": {
            int comp = compareTo(val, value);
            return (comp == 0 || comp == 1);
          }
          case "$gt":
            return (compareTo(val, value) == 1);
          case "$lte": {
            int comp = compareTo(val, value);
            return (comp == 0 || comp == -1);
          }
          case "$lt":
            return (compareTo(val, value) == -1);
          case "$ne":
            return (compareTo(val, value) != 0);
          case "$and": {
            // $and, $or and $nor take an array of sub-patterns, each matched against the same val
            // with the same key. An empty array makes $and and $nor true and $or false.
            if (!value.isArray()) {
                throw new MongoSodaException("Invalid value for " + op1);
            }
            BsonArray array = value.asArray();
            for (BsonValue aval : array) {
                if (!match(val, aval, key)) {
                    return false;
                }
            }
            return true;
          }
          case "$or": {
            if (!value.isArray()) {
                throw new MongoSodaException("Invalid value for " + op1);
            }
            BsonArray array = value.asArray();
            for (BsonValue aval : array) {
                if (match(val, aval, key)) {
                    return true;
                }
            }
            return false;
          }
          case "$nor": {
            if (!value.isArray()) {
                throw new MongoSodaException("Invalid value for " + op1);
            }
            BsonArray array = value.asArray();
            for (BsonValue aval : array) {
                if (match(val, aval, key)) {
                    return false;
                }
            }
            return true;
          }
          case "$not": {
            // $not negates a nested operator document; any other operand makes it act like $ne.
            if (value.isDocument()) {
                BsonDocument vdoc = value.asDocument();
                if (vdoc.size() > 0 && vdoc.getFirstKey().startsWith("$")) {
                    return !match(val, value, key);
                }
            }
            return (compareTo(val, value) != 0);
          }
          case "$regex": {
            if (!value.isRegularExpression()) {
                throw new MongoSodaException("Invalid value for " + op1);
            }
            String regex = value.asRegularExpression().getPattern();
            String option = value.asRegularExpression().getOptions();
            // Options become an inline flag group. For example, pattern "ab" with option i becomes
            // "(?i)ab". A match anywhere in the value is enough.
            if (option != null && !option.equals("")) {
                regex = "(?" + option + ")" + regex;
            }
            // Values with no string form (null, documents, arrays, binaries) make getAsString
            // return null, and such values do not match.
            String valStr = getAsString(val);
            return valStr != null && Pattern.compile(regex).matcher(valStr).find();
          }
          case "$in": {
            // $in matches when val equals any listed value, and $nin when it equals none; an empty
            // list gives false and true respectively.
            if (!value.isArray()) {
                throw new MongoSodaException("Invalid value for " + op1);
            }
            BsonArray array = value.asArray();
            for (BsonValue aval : array) {
                if (compareTo(val, aval) == 0) {
                    return true;
                }
            }
            return false;
          }
          case "$nin": {
            if (!value.isArray()) {
                throw new MongoSodaException("Invalid value for " + op1);
            }
            BsonArray array = value.asArray();
            for (BsonValue aval : array) {
                if (compareTo(val, aval) == 0) {
                    return false;
                }
            }
            return true;
          }
          case "$exists": {
            // $exists reads presence from whether val is null. A null val arrives through a dotted
            // path whose last segment is absent; the single-field branch returns false before
            // recursing when its field is absent.
            if (!value.isBoolean()) {
                throw new MongoSodaException("Invalid value for " + op1);
            }

            boolean exVal = value.asBoolean().getValue();
            if (val == null) {
                return !exVal;
            }
            return exVal;
          }
          case "$type":
          case "$exist": {
            // $type and $exist compare val's type with a numeric BSON type code or with the name
            // from getTypeName. {$type: "number"} matches int32, int64 and Decimal128, while a
            // double's name is "double" and its code is 1. Operands of any other type, Decimal128
            // included, break out to the invalid-opcode exception.
            BsonType type = val.getBsonType();
            int t = type.getValue();
            if (isNumber(value)) {
                return (asNumber(value).intValue() == t);
            } else if (value.isString()) {
                String typeName = getTypeName(type).getValue();
                return (value.asString().getValue()).equals(typeName);
            }
            break;
          }
          case "$size": {
            long size = 0;
            // The operand must be an int32, int64, double or Decimal128 count, and val must be an
            // array, or the query is invalid.
            if (!(isNumber(value) || value.isDecimal128()) || !val.isArray()) {
                throw new MongoSodaException("Invalid value for " + op1);
            }
            switch (value.getBsonType()) {
              case INT64:
              case INT32: 
                size = asNumber(value).longValue();
                break;
              case DECIMAL128: {
                // size arg must be a +ve number
                Decimal128 valDec = value.asDecimal128().getValue();
                if (Decimal128.NEGATIVE_ZERO.equals(valDec)  || Decimal128.POSITIVE_ZERO.equals(valDec)) {
                    size = 0;
                } else if (valDec.isNaN() || Decimal128.NEGATIVE_INFINITY.equals(valDec) ||
                  Decimal128.POSITIVE_INFINITY.equals(valDec)) {
                    throw new MongoSodaException("Invalid value for " + op1);
                } else {
                    BigDecimal dec = valDec.bigDecimalValue();
                    if (dec.compareTo(new BigDecimal(Long.MAX_VALUE)) == 1 || dec.compareTo(BigDecimal.ZERO) == -1) {
                        throw new MongoSodaException("Invalid value for " + op1);
                    }
                    size = valDec.longValue();
                }

               break;
              }
              default:
                // Double counts are range-checked and then rounded, so 2.4 asks for two elements
                // and 2.5 for three.
                double valD = asNumber(value).doubleValue();
                if ((Double.isNaN(valD)) || (valD == Double.NEGATIVE_INFINITY) || 
                  (valD == Double.POSITIVE_INFINITY) || (valD > Long.MAX_VALUE) || (valD < 0)) {
                    throw new MongoSodaException("Invalid value for " + op1);
                }
                size = Math.round(valD);
            }
            return val.asArray().size() == size;
          }
          // Unlisted operators, such as $all or $elemMatch, fall out of the switch into the
          // invalid-opcode exception.
          default:
            break;
        }
        // Need to check further sub-docs for further opcodes
        // Also, handle $(var)
        throw new MongoSodaException("Invalid query opcode:" + op1);
    }


    // Comparator class for comparing bson documents, compatible with null sorts as well
    // If the sort expression evaluation yields a null for a document, null will be
    // returned for a BSON value type for comparing. BSON value types handle null
    // comparison properly.
    // TODO: do not support nested sorts for now
    public static Comparator<BsonValue> getBsonComparator(BsonValue sortSpec) {
        // Accepts a null spec, a document of per-field directions, or an int32, int64 or double
        // direction. Anything else, Decimal128 included, yields null instead of a comparator.
        if (sortSpec == null || sortSpec.isDocument() || isNumber(sortSpec)) {
            return new BsonComparator(sortSpec); 
        }
        return null;
    }

    /**
     * Orders values either by one direction or, for a document spec, field by field in spec order.
     * It uses the same type ranks as compareTo but simpler comparisons within a type.
     */
    public static class BsonComparator implements Comparator<BsonValue> {
        /**
         * Entries of a document sort spec, such as {age: -1, name: 1}; null when bare values are
         * sorted.
         */
        Set<Map.Entry<String,BsonValue>> sortEntries = null;
        /**
         * True for ascending order. With a document spec it is reassigned for every key inside
         * compare, so afterwards it holds the direction of the last key used.
         */
        boolean ascending;

        public BsonComparator(BsonValue sort) {
            // should be a doc, a number or nothing
            if (sort == null) {
                // No spec sorts ascending. A numeric spec is ascending only when its int value is
                // positive, so 0 and -1 both mean descending.
                ascending = true;
            } else if (sort.isDocument()) {
                sortEntries = sort.asDocument().entrySet();
            } else if (isNumber(sort)) {
                ascending = asNumber(sort).intValue() > 0;
            }
        }

        @Override
        public int compare(BsonValue a1, BsonValue a2) {
            // Document mode looks up each spec key as a literal top-level field name, so a dotted
            // key like "a.b" is not followed into subdocuments. The first key with a nonzero
            // result decides. Both arguments must be documents, or asDocument throws.
            if (sortEntries != null) {
                BsonDocument docA = a1.asDocument();
                BsonDocument docB = a2.asDocument();
                int comp = 0;
                for (Map.Entry<String,BsonValue> entry : sortEntries) {
                    String key = entry.getKey();
                    // Each spec value must be an int32, int64 or double, or asNumber throws; a
                    // positive value sorts that key ascending.
                    ascending = asNumber(entry.getValue()).intValue() > 0;
                    BsonValue v1 = docA.get(key);
                    BsonValue v2 = docB.get(key);
                    comp = compareValue(v1, v2, ascending);
                    if (comp != 0) {
                        return comp;
                    }
                }
                return comp;
            }
            return compareValue(a1, a2, ascending);
        }
     
        /**
         * An absent field and a BSON null both get rank 2, so they tie and sort together;
         * otherwise rank order follows cmpOrder as in compareTo. The raw rank difference is
         * returned for mismatched types, so null against a string gives -2 ascending and 2
         * descending.
         */
        private final int compareValue(BsonValue v1, BsonValue v2, boolean ascending) {
            int comp, t1, t2;
            if (v1 == null) {
                t1 = 2;
            } else {
                int type = v1.getBsonType().getValue();
                // Type code 255 lies past the end of cmpOrder, so it is folded into index 0 before
                // the lookup.
                if (type == 255) {
                    type = 0;
                }
                t1 = cmpOrder[type];
            }
            if (v2 == null) {
                t2 = 2;
            } else {
                int type = v2.getBsonType().getValue();
                if (type == 255) {
                    type = 0;
                }
                t2 = cmpOrder[type];
            }
            comp = t1 - t2;
            if (comp != 0) {
                return ascending ? comp : -comp;
            }
            switch (t1) {
              case 3: { // numbers
                // Decimal128 values are compared through doubleValue, not exactly as in compareTo.
                // A NaN makes the difference NaN, which is neither above nor below zero, so NaN
                // ties with every number.
                double d1 = (isNumber(v1) ? asNumber(v1).doubleValue() 
                  : (v1.asDecimal128()).doubleValue());
                double d2 = (isNumber(v2) ? asNumber(v2).doubleValue() 
                  : (v2.asDecimal128()).doubleValue());
                double d = d1 - d2;
                if (d > 0) {
                   comp = 1;
                } else if (d < 0) {
                   comp = -1;
                } else {
                   comp = 0;
                }
                break;
              }
              case 8: // object ids
                comp = v1.asObjectId().getValue().compareTo(v2.asObjectId().getValue());
                break;
              case 10: // dates
                comp = v1.asDateTime().compareTo(v2.asDateTime());
                break;
              case 4: { // strings
                String s1 = v1.asString().getValue();
                String s2 = v2.asString().getValue();
                comp = s1.compareTo(s2);
                break;
              }
              // Same-rank values without a case, such as documents, arrays, booleans or two nulls,
              // tie.
              default:
                break;

            }
            // Direction is applied only here and at the rank check, so a tie stays 0 in both
            // directions.
            if (comp != 0) {
                return ascending ? comp : -comp;
            } 
            return comp;
        }
    }

    // Returns a function name that is applicable to all the values contained within
    // the given value
    public static String getTrailingFunction(final BsonValue val) {
        // Works out which type-restricting function name fits every value in a filter operand, or
        // null when none does. A document counts only through a leading $eq, $gt, $lt, $gte, $lte
        // or $in, whose operand is examined recursively, so {$in: [1, 2.5]} gives "$numberOnly".
        BsonValue value = val;
        int type = value.getBsonType().getValue();
        String function;
        // The body runs once: every branch returns, except the array branch, whose break leaves
        // the loop.
        do {
            if(type == BSON_OBJECT) {
                BsonDocument doc = value.asDocument();
                if (doc.isEmpty()) {
                    return null;
                }
                String key = doc.getFirstKey();
                switch (key) {
                  case "$eq":    // in other words, one value must be specified
                  case "$gt":
                  case "$lt": 
                  case "$gte": 
                  case "$lte": 
                  case "$in":
                    return getTrailingFunction(doc.get(key));
                  default:
                    return null;
                }
            } else if (type != BSON_ARRAY) {
                switch (type) {
                  case BSON_DOUBLE:
                    // Finite doubles fall through to the integer cases and share "$numberOnly";
                    // NaN and infinities get no function.
                    if (isSpecialDouble(value)) {
                        // oracle doesn't support NaN or Infinities
                        return null;
                    }
                  case BSON_INT:
                  case BSON_LONG:
                    return "$numberOnly";
                  case BSON_BOOL:
                    return "$booleanOnly";
                  case BSON_STRING:
                    return "$stringOnly";
                  case BSON_DATE:
                    return "$dateTimeOnly";
                  case BSON_DECIMAL:
                    if (isSpecialDecimal(value)) {
                        // oracle doesn't support NaN or Infinities
                        return null;
                    }
                    return "$numberOnly";
                  case BSON_BINARY: {
                    // Generic binaries get "$binaryOnly" and UUID subtypes 3 and 4 get "$idOnly";
                    // other subtypes get none.
                    byte sub = val.asBinary().getType();
                    if (sub == 0) {
                        return "$binaryOnly";
                    } else if (sub == 3 || sub == 4) {
                        return "$idOnly";
                    } 
                    return null;
                  }
                  case BSON_OID:
                    return "$idOnly";
                  default:
                    return null;
                }
            } else {
                BsonArray array = value.asArray();
                if (array.size() == 0) {
                    return null;
                }
                // Elements must agree: ["a", 1] mixes "$stringOnly" and "$numberOnly" and gives
                // null. The check runs only once an earlier element produced a name. Nameless
                // elements before the first named one are passed over, while a nameless element
                // after it rejects the array.
                function = null;
                // all the trailing functions from all the 
                // values should match
                for (BsonValue v: array) {
                    String func = getTrailingFunction(v);
                    if (function != null && !function.equals(func)) {
                        return null;
                    }
                    function = func;
                }
                break;
            }
        } while (type != BSON_ARRAY);

        // IdOnly is a problem since qbe compiler fails when RHS is an array
        if (function != null && function.equals("$idOnly")) {
            return null;
        }
        return function; 
    }

    /**
     * Tests the value against the cached NaN and infinity constants by equals.
     */
    private static boolean isSpecialDouble(BsonValue value) {
        return (DOUBLE_NaN.equals(value) ||
                 DOUBLE_Inf.equals(value) ||
                 DOUBLE_Minus_Inf.equals(value));
    }

    /**
     * Tests the value against the cached Decimal128 NaN and infinity constants by equals.
     */
    private static boolean isSpecialDecimal(BsonValue value) {
        return (DECIMAL_NaN.equals(value) ||
                DECIMAL_Inf.equals(value) ||
                DECIMAL_Minus_Inf.equals(value));
    }

    /**
     * Cached special values used by isSpecialDouble and isSpecialDecimal.
     */
    public final static BsonDouble DOUBLE_NaN = new BsonDouble(Double.NaN);
    public final static BsonDecimal128 DECIMAL_NaN = new BsonDecimal128(Decimal128.NaN);
    public final static BsonDouble DOUBLE_Inf = new BsonDouble(Double.POSITIVE_INFINITY);
    public final static BsonDecimal128 DECIMAL_Inf = new BsonDecimal128(Decimal128.POSITIVE_INFINITY);
    public final static BsonDouble DOUBLE_Minus_Inf = new BsonDouble(Double.NEGATIVE_INFINITY);
    public final static BsonDecimal128 DECIMAL_Minus_Inf = new BsonDecimal128(Decimal128.NEGATIVE_INFINITY);

    /**
     * BSON type codes as BsonType.getValue returns them. getTrailingFunction switches on them, and
     * cmpOrder reuses them as rank numbers.
     */
    public final static int BSON_DOUBLE = 0x01;
    public final static int BSON_STRING = 0x02;
    public final static int BSON_OBJECT = 0x03;
    public final static int BSON_ARRAY = 0x04;
    public final static int BSON_BINARY = 0x05;
    public final static int BSON_OID = 0x07;
    public final static int BSON_BOOL = 0x08;
    public final static int BSON_DATE = 0x09;
    public final static int BSON_NULL = 0x0A;
    public final static int BSON_REGEX = 0x0B;
    public final static int BSON_INT = 0x10;
    public final static int BSON_LONG = 0x12;
    public final static int BSON_DECIMAL = 0x13;

    // Comparison order of the BSON types, indexed by the BSON type value
    public static final int[] cmpOrder = new int[]
               { BSON_DOUBLE, BSON_OBJECT, BSON_ARRAY, BSON_BINARY, 6, BSON_OID, 
                   0, BSON_BOOL, BSON_DATE, BSON_NULL, BSON_STRING, 12, 0, 0,
                   BSON_ARRAY, 0, BSON_OBJECT, BSON_REGEX, BSON_OBJECT, BSON_OBJECT, 13 
               };

    /**
     * Type names returned by getTypeName and compared against string $type operands.
     */
    private static final BsonString BS_DOUBLE = new BsonString("double");
    private static final BsonString BS_STRING = new BsonString("string");
    private static final BsonString BS_OBJECT = new BsonString("object");
    private static final BsonString BS_ARRAY = new BsonString("array");
    private static final BsonString BS_BOOLEAN = new BsonString("boolean");
    private static final BsonString BS_BINARY = new BsonString("binary");
    private static final BsonString BS_NUMBER = new BsonString("number");
    private static final BsonString BS_NULL = new BsonString("null");
    private static final BsonString BS_TIMEZONE = new BsonString("timestamp with time zone");

    public static BsonString getTypeName(BsonType type) {
        // Maps a BSON type to its name for $type matching. All integer widths and Decimal128 share
        // "number", doubles keep "double", and ObjectIds count as "binary". Types outside the
        // list, such as regular expressions or timestamps, give null.
        if (type == null) {
            return null;
        }
        switch (type) {
        case ARRAY:
          return BS_ARRAY;
        case DOCUMENT: 
          return BS_OBJECT;
        case DOUBLE:
          return BS_DOUBLE;
        case STRING:
          return BS_STRING;
        case BOOLEAN:
          return BS_BOOLEAN;
        case NULL:
          return BS_NULL;
        case INT32 :
        case INT64:
        case DECIMAL128:
          return BS_NUMBER;
        case BINARY:
        case OBJECT_ID:
          return BS_BINARY;
        case DATE_TIME:
          return BS_TIMEZONE;
        default:
          return null;
        }
    }

    /**
     * Reverse index from numeric type code to BsonType, filled once by the static block below and
     * only read afterwards.
     */
    private static final Map<Integer, BsonType> TYPE_VALUE_LOOKUP = new HashMap<>();
    
    static {
        for (BsonType type : BsonType.values()) {
            TYPE_VALUE_LOOKUP.put(type.getValue(), type);
        }
    } 

    public static BsonType lookupType(int value) {
        // Codes with no BsonType return null.
        return TYPE_VALUE_LOOKUP.get(value);
    }

    /**
     * Copies one document from the reader to the writer token by token; the reader must be
     * positioned just before a document start. Nested documents are copied by recursion, while
     * arrays are tracked in this loop. depth counts open containers and arrDepth marks which
     * levels are arrays, because array elements carry no field names and END_OF_DOCUMENT closes
     * both kinds.
     */
    public static void readAsBsonDocument(BsonReader br, BsonDocumentWriter writer) throws JsonException {
        br.readStartDocument();
        writer.writeStartDocument();
        // Example: {a: [1, {b: 2}]} opens at depth 1, and the array named a raises depth to 2 and
        // sets bit 2. The unnamed 1 and the nested document, copied by recursion, follow. One end
        // token closes the array back to depth 1, and another closes the document, ending the loop
        // at depth 0.
        int depth = 1;
        BitSet arrDepth = new BitSet();
        while (depth > 0) {
            BsonType type = br.readBsonType();
            // Names are read only for fields at a document level; array elements and end tokens
            // have none.
            if (!arrDepth.get(depth) && type != BsonType.END_OF_DOCUMENT) {
                String fieldName = br.readName();
                writer.writeName(fieldName);
            }
            switch (type) {
                case ARRAY:
                    depth += 1;
                    arrDepth.set(depth, true);
                    br.readStartArray();
                    writer.writeStartArray();
                    break;
                case DOCUMENT:
                    // The recursive call consumes the subdocument's start and end itself, so depth
                    // is unchanged here.
                    readAsBsonDocument(br, writer);
                    break;
                case DOUBLE:
                    double dNum = br.readDouble();
                    writer.writeDouble(dNum);
                    break;
                case STRING:
                    String str = br.readString();
                    writer.writeString(str);
                    break;
                case BOOLEAN:
                    boolean bool = br.readBoolean();
                    writer.writeBoolean(bool);
                    break;
                case NULL:
                    br.readNull();
                    writer.writeNull();
                    break;
                case INT32:
                    int iNum = br.readInt32();
                    writer.writeInt32(iNum);
                    break;
                case INT64:
                    long lNum = br.readInt64();
                    writer.writeInt64(lNum);
                    break;
                case DECIMAL128:
                    Decimal128 dec = br.readDecimal128();
                    writer.writeDecimal128(dec);
                    break; 
                case BINARY:
                    BsonBinary bin = br.readBinaryData();
                    writer.writeBinaryData(bin);
                    break;
                case OBJECT_ID:
                    ObjectId oid = br.readObjectId();
                    writer.writeObjectId(oid);
                    break; 
                case DATE_TIME:
                    long dt = br.readDateTime();
                    writer.writeDateTime(dt);
                    break; 
                case END_OF_DOCUMENT:
                    // The level's bit tells whether the end token closes an array or this
                    // document, and it is cleared on the way out.
                    if (arrDepth.get(depth)) {
                        br.readEndArray();
                        writer.writeEndArray();
                        arrDepth.set(depth, false);
                    } else {
                        br.readEndDocument();
                        writer.writeEndDocument();
                    }
                    depth -= 1;
                    break; 
                case JAVASCRIPT:
                    String js = br.readJavaScript();
                    writer.writeJavaScript(js);
                    break;
                case JAVASCRIPT_WITH_SCOPE:
                    // Code with scope is followed by its scope document, which a recursive call
                    // copies.
                    String jsScope = br.readJavaScriptWithScope();
                    writer.writeJavaScriptWithScope(jsScope);
                    readAsBsonDocument(br, writer);
                    break;
                case MAX_KEY:
                    br.readMaxKey();
                    writer.writeMaxKey();
                    break;
                case MIN_KEY:
                    br.readMinKey();
                    writer.writeMinKey();
                    break;
                case REGULAR_EXPRESSION:
                    BsonRegularExpression regex = br.readRegularExpression();
                    writer.writeRegularExpression(regex);
                    break;
                case TIMESTAMP:
                    BsonTimestamp ts = br.readTimestamp();
                    writer.writeTimestamp(ts);
                    break;
                // Undefined, DB pointer, symbol and any other unlisted type raise JsonException.
                default:
                    throw new JsonException(Message.EX_UNSUPPORTED_DATA_TYPE.get(new Object[]{type.toString()}));
            }
        }
    }

    // Returns null for values that are neither numbers nor booleans
    public static Boolean  getIncExcProjectionBoolean(BsonValue value) {
        // Nonzero numbers and true mean inclusion, and zero and false mean exclusion; strings and
        // all other types give null.
        if (value == null) {
            return null;
        }
        switch (value.getBsonType()) {
          case DOUBLE: {
            return (value.asDouble().doubleValue() != 0);
          }
          case BOOLEAN: {
            return value.asBoolean().getValue();
          }
          case INT32: {
            return (value.asInt32().intValue() != 0);
          }
          case INT64: {
            return (value.asInt64().longValue() != 0);
          }
          case DECIMAL128: {
            // A NaN or infinite Decimal128 fails the conversion and counts as nonzero, so it means
            // inclusion.
            try {
                return valueToDecimal(value).compareTo(BigDecimal.ZERO) != 0;
            } catch (ArithmeticException ae) {
                // oracle doesn't support NaN or Infinities
                return true;
            }
          }
          default:
            return null;
        }
    }

    public static boolean isNumber(BsonValue val) {
        // Decimal128 does not count here; callers that accept it check isDecimal128 separately.
        return val.isInt32() || val.isInt64() || val.isDouble();
    }

    private static double numberToDouble(BsonValue v) {
        // Converts any of the four numeric types to double; other types throw from asNumber.
        return v.isDecimal128() ? v.asDecimal128().doubleValue() : asNumber(v).doubleValue();
    }

    public static BsonNumber asNumber(BsonValue num) {
        // Casts only int32, int64 and double. Decimal128 and every other type throw
        // BsonInvalidOperationException, even though BsonDecimal128 is itself a BsonNumber.
        if (num.getBsonType() == BsonType.INT32 ||
            num.getBsonType() == BsonType.INT64 ||
            num.getBsonType() == BsonType.DOUBLE) {
            return ((BsonNumber) num);
        }

        throw new BsonInvalidOperationException("Value is not int32, int64, or double");
    }
}
