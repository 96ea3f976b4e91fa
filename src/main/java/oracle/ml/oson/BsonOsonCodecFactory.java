/*
 * Converts documents between BSON, the binary JSON used by MongoDB, and OSON, Oracle's binary
 * JSON. The factory hands out BsonOsonDocumentCodec instances, which share one OracleJsonFactory.
 * Each codec caches a document as a BsonDocument, an OSON image or JSON text, and builds the
 * missing form on demand. BSON-to-OSON conversion streams a BsonReader into an OSON generator, and
 * can drop, keep or inject the "_id" key. OSON-to-BSON conversion streams parser events into a
 * BsonBinaryWriter and always writes "_id" first. BSON types that OSON cannot hold are stored as
 * extended JSON objects.
 */
package oracle.ml.oson;

import jakarta.json.JsonException;
import jakarta.json.JsonValue;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.BitSet;
import java.util.Set;
import java.util.UUID;

import oracle.jdbc.OracleType;
import oracle.jdbc.driver.json.binary.OsonParserImpl;
import oracle.json.common.DocumentCodec;
import oracle.json.common.DocumentCodecFactory;
import oracle.json.common.JsonFactoryProvider;
import oracle.json.common.Message;
import oracle.json.util.ByteArray;
import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoAccessLog;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.sql.NUMBER;
import oracle.sql.VECTOR;
import oracle.sql.json.OracleJsonBinary;
import oracle.sql.json.OracleJsonDecimal;
import oracle.sql.json.OracleJsonException;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonParser;
import oracle.sql.json.OracleJsonValue;
import oracle.sql.json.OracleJsonVector;

import org.bson.BinaryVector;
import org.bson.BsonBinary;
import org.bson.BsonBinarySubType;
import org.bson.BsonBinaryWriter;
import org.bson.BsonDbPointer;
import org.bson.BsonDocument;
import org.bson.BsonDocumentReader;
import org.bson.BsonDocumentWriter;
import org.bson.BsonJavaScript;
import org.bson.BsonJavaScriptWithScope;
import org.bson.BsonMaxKey;
import org.bson.BsonMinKey;
import org.bson.BsonReader;
import org.bson.BsonRegularExpression;
import org.bson.BsonSymbol;
import org.bson.BsonTimestamp;
import org.bson.BsonType;
import org.bson.BsonUndefined;
import org.bson.BsonValue;
import org.bson.BsonWriter;
import org.bson.RawBsonDocument;
import org.bson.UuidRepresentation;
import org.bson.internal.UuidHelper;
import org.bson.io.BasicOutputBuffer;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

/** Codec factory to initialize BsonOsonDocumentCodec */
public class BsonOsonCodecFactory extends DocumentCodecFactory
{
    /**
     * Name of the key field. Codecs compare field names against it only at the top level of a
     * document.
     */
    private static String ID_FIELD = "_id";
    /**
     * Key path used by the static key-first writer, which has no codec instance and so no keySteps
     * of its own.
     */
    private static String[] ID_STEPS = { ID_FIELD };
    /**
     * Byte length of a BSON ObjectId. An OSON id value of this length is written back to BSON as
     * an ObjectId.
     */
    private static final int OID_BYTES = 12;
    /**
     * Byte length of a UUID. An OSON id value of this length becomes a BSON binary with the
     * standard UUID subtype.
     */
    private static final int UUID_BYTES = 16;
    /**
     * Decimal128 holds at most 34 significant digits, so OSON decimals with more digits are
     * rounded to this precision, half-even, before being written as Decimal128.
     */
    public static final MathContext HALF_EVEN_ROUND =
        new MathContext(34, RoundingMode.HALF_EVEN);
    /**
     * One factory shared by every codec this instance creates, through getCodec.
     */
    private final OracleJsonFactory osonFactory;

    public BsonOsonCodecFactory() 
    {
        super();
        // No provider is passed here, so getCodec installs a default one before it builds a codec.
        osonFactory = new OracleJsonFactory();
    }

    public BsonOsonCodecFactory(JsonFactoryProvider factoryProvider) 
    {
        super(factoryProvider);
        osonFactory = new OracleJsonFactory();
    }
  
    @Override
    public DocumentCodec getCodec() 
    {
        // Installs a default JsonFactoryProvider lazily, so codecs from the no-argument
        // constructor still get a provider. Each call returns a new codec, while all of them share
        // osonFactory.
        if (factoryProvider == null)
            setFactoryProvider(new JsonFactoryProvider());

        return new BsonOsonDocumentCodec(factoryProvider, osonFactory);
    }

    /** Document codec which implements conversions between OSON and BSON */
    public class BsonOsonDocumentCodec extends DocumentCodec<BsonDocument>
    {
        /**
         * Builds OSON generators, parsers and binary values. It is the same instance the enclosing
         * factory holds.
         */
        private final OracleJsonFactory osonFactory;
        /**
         * Key value that the next BSON-to-OSON conversion writes as "_id" in place of injectKey.
         * It is cleared after each conversion of the cached document, so it applies only once.
         */
        private BsonValue bsonKey;
        /**
         * Optional request log. It is only used to record that a binary value with subtype 0x03
         * was seen.
         */
        private MongoAccessLog.RequestLog log;
        /**
         * Representation used to decode legacy-subtype UUID bytes before they are re-encoded in
         * the standard layout. When it is null, legacy UUID bytes are stored unchanged as an id.
         */
        private UuidRepresentation legacyUuidRepresentation;

        BsonOsonDocumentCodec(JsonFactoryProvider jprovider, 
                              OracleJsonFactory osonFactory) 
        {
            super(jprovider);
            this.osonFactory = osonFactory;
            // Fixes the key path to "_id". setKeyPath refuses any change, so every keySteps[0] in
            // this codec means "_id".
            keySteps = new String[] { ID_FIELD };
        }

        public void setLog(MongoAccessLog.RequestLog log) {
            this.log = log;
        }

        public void setLegacyUuidRepresentation(UuidRepresentation legacyUuidRepresentation) {
            this.legacyUuidRepresentation = legacyUuidRepresentation;
        }

        public void setBsonKey(BsonValue newkey) 
        {
            bsonKey = newkey;
        }

        /** Load a pre-encoded OSON document */
        @Override
        public void loadImage(byte[] docImage) {
            // Drops every cached form before taking the new image. The array is stored by
            // reference, so the caller must not change it afterwards.
            reset();
            image = docImage;
        }

        public void setKeyPath(String[] keySteps) 
        {
            // The key path cannot be changed for BSON documents; it always stays "_id".
            throw makeException(Message.EX_OPER_NOT_ALLOWED, "setKeyPath", "BSON"); 
        }

        @Override
        public BsonDocument getDocument() 
        {
            // A cached document is returned as is unless rekeying is pending. In that case it is
            // first turned into an image, which applies the new key, and then discarded so it is
            // rebuilt from that image.
            if (doc != null) {
                if (! rekeyingCheck()) 
                    return (BsonDocument)doc; 
                if (image == null)
                    image = getImage();
                doc = null;
            }
            if (doc == null) {
                // osonToBson applies newKey while decoding and clears the image, so after this the
                // parsed document is the only cached form.
                if (image != null) 
                    doc = osonToBson(image);
                else {
                    // With neither form cached, the document comes from the JSON text. If a rekey
                    // is pending, the recursive call now finds doc set and sends it through
                    // getImage and osonToBson to apply the key.
                    doc = docFromJson();
                    if (rekeyingCheck())
                        doc = getDocument();
                }
            }
            return (BsonDocument)doc;
        } 

        @Override
        public byte[] getImage() 
        {
            // Mirrors getDocument. A cached image is returned unless rekeying is pending;
            // otherwise the document is decoded and the stale image dropped so it is re-encoded
            // with the new key.
            if (image != null) {
                if (! rekeyingCheck())
                    return image;
                if (doc == null)
                    doc = getDocument();
                image = null;
            }
            if (image == null) {
                if (doc == null)
                    doc = docFromJson();
                // bsonToOson clears doc, the text forms and the rekeying state, leaving the image
                // as the only cached form. If there is no document at all, the pending rekey is
                // just cleared and null is returned.
                if (doc != null) 
                    image = bsonToOson(((BsonDocument)doc));
                else
                    rekeyingClear();
            }
            return image;
        }

        @Override
        public String getString() 
        {
            // Builds extended JSON from the document only when neither text form is cached. The
            // superclass then returns or derives the requested form.
            if (jsonText == null && jsonUnicode == null) {
                if (doc == null) 
                    doc = getDocument();
                jsonText = docToJson(); 
            }
            return super.getString();
        }

        @Override
        public byte[] getUnicode() 
        {
            // Same lazy path as getString, so both text accessors see identical extended JSON.
            if (jsonText == null && jsonUnicode == null) {
                if (doc == null) 
                    doc = getDocument();
                jsonText = docToJson(); 
            }
            return super.getUnicode();
        }

        @Override
        public Object getDocument(Class clazz)
            throws JsonException 		
        {
            // Callers asking for a BsonDocument get the cached or converted document directly,
            // without re-encoding.
            if (BsonDocument.class.equals(clazz))
                return getDocument();

            // Oracle and Jakarta JSON values are built over the OSON image without copying it. If
            // no image can be made, the request falls through to the superclass.
            if (OracleJsonValue.class.equals(clazz)) {
                image = getImage();
                if (image != null)
                    return osonFactory.createJsonBinaryValue(ByteBuffer.wrap(image));
            }
            else if (JsonValue.class.equals(clazz)) {
                image = getImage(); 
                if (image != null) {
                    OracleJsonValue odoc = 
                        osonFactory.createJsonBinaryValue(ByteBuffer.wrap(image));
                    return odoc.wrap(JsonValue.class); 
                }
            } 
            return super.getDocument(clazz);
        }

        /** Convert a Bson document to an Oson document */ 
        byte[] bsonToOson(BsonDocument doc) 
            throws JsonException 
        {
            // Uses the inherited newKey and removeKey settings. Every other cached form is then
            // invalidated and bsonKey is consumed, so the next conversion does not inject it
            // again.
            image = bsonToOson(newKey, doc, removeKey, legacyUuidRepresentation);
            jsonText = null;
            jsonUnicode = null;
            this.doc = null;
            rekeyingClear();
            bsonKey = null;
            return image; 
        }

        /** Convert an Oson document to a Bson document */ 
        BsonDocument osonToBson(byte[] osonImage) 
            throws JsonException 
        {
            // Decodes with newKey as the replacement id. The result becomes the only cached form,
            // and the rekey is marked done.
            doc = osonToBsonDocument(osonImage, newKey); 
            jsonText = null;
            jsonUnicode = null;
            image = null;
            rekeyingClear();
            return (BsonDocument)doc;
        }

        BsonDocument docFromJson()
        {
            // Reads the text through the superclass so the inherited text forms are used.
            // BsonDocument.parse accepts extended JSON, so text produced by docToJson parses back
            // to the same BSON types.
            jsonText = super.getString();
            if (jsonText == null)
                return null;
            else
                return BsonDocument.parse(jsonText);
        }

        String docToJson()
        {
            // EXTENDED mode keeps type information, such as ObjectId, dates and Decimal128, in the
            // text, so docFromJson can rebuild the same types.
            if (doc == null)
                return null;
            else
                return ((BsonDocument)doc).toJson
                    (JsonWriterSettings.builder().
                     outputMode(JsonMode.EXTENDED).
                     build());
        }


        /** Convert a Bson document to an Oson document */
        public byte[] bsonToOson(String injectKey, BsonDocument doc, boolean removeKey, UuidRepresentation legacyUuidRepresentation)
            throws JsonException
        {
            // Wraps the document in a reader so the streaming converter below handles both
            // in-memory documents and raw readers.
            BsonDocumentReader bsonReader = new BsonDocumentReader(doc);
            byte[] osonImage = bsonToOson(injectKey, bsonReader, removeKey, legacyUuidRepresentation); 
            bsonReader.close();
            return osonImage; 
        }

        private void writeKey(OracleJsonGenerator generator, String injectKey, String key, BsonValue bVal)
        {
            // A null key means the value is written at the current position without a field name.
            // The injected "_id" path uses this because the name is already written.
            if (key != null) {
                generator.writeKey(key);
            }

            BsonType btype = bVal.getBsonType();
            // Writes one key value recursively: document fields keep their order, and each one
            // goes through this same method. Unlike the streaming converter, binary data is
            // written as plain binary whatever its subtype, and types outside this list are
            // rejected.
            switch (btype) {
            case DOCUMENT:
                BsonDocument bKeyDoc = bVal.asDocument();
                Set<String> kSet = bKeyDoc.keySet();
                generator.writeStartObject();
                for (String myKey : kSet) {
                    writeKey(generator, injectKey, myKey, bKeyDoc.get(myKey)) ;
                    }
                generator.writeEnd();
                break;
            case STRING:
                generator.write(bVal.asString().getValue());
                break;
            case INT32:
                generator.write(bVal.asInt32().getValue());
                break;
            case DECIMAL128:
                try {
                    // Zeros go through valueToDecimal so that negative zero does not throw. NaN
                    // and infinities raise ArithmeticException, which leads to the double branch.
                    BigDecimal decval = valueToDecimal(bVal.asDecimal128().getValue());
                    generator.write(decval);
                    break;
                } catch (ArithmeticException e) {
                    // Do not catch IllegalArgumentException
                    // If value is outside MongoDB number range another
                    // exception gets thrown.
                    generator.write(bVal.asDouble().getValue());
                }
                break;
            case DOUBLE:
                generator.write(bVal.asDouble().getValue());
                break;
            case INT64:
                generator.write(bVal.asInt64().getValue());
                break;
            case OBJECT_ID:
                generator.writeId(bVal.asObjectId().getValue().toByteArray());
                break;
            case BINARY:
                generator.write(bVal.asBinary().getData());
                break;
            case DATE_TIME:
                writeDateTime(generator, bVal.asDateTime().getValue());
                break;
            case BOOLEAN:
                generator.write(bVal.asBoolean().getValue());
                break;
            default:
                throw makeException(MongoMessage.RR_INVALID_TYPE, key, btype.toString());
            }
        }


        /** Convert a Bson document to an Oson document
         *  The document is represented by a BsonReader.
         */
        public byte[] bsonToOson(String injectKey, BsonReader bsonReader, boolean removeKey, UuidRepresentation legacyUuidRepresentation)
            throws JsonException
        {
            // getBAOS supplies a buffer from the superclass that may still hold earlier output. It
            // is reset before use and again after the bytes are copied out.
            ByteArrayOutputStream out = getBAOS();
            out.reset();
            OracleJsonGenerator generator = osonFactory.createJsonBinaryGenerator(out);

            boolean atEndOfDocument = false;
            // Bit n is set when the container at depth n is an array, and clear when it is a
            // document. This is how the loop knows whether to read a field name and which end
            // marker to consume.
            BitSet inArray = new BitSet();
            boolean foundKey = false;
            // The depth is zero before the outermost document starts. The first type read is that
            // document, so no field name is read for it.
            int depth = 0;

            while (! atEndOfDocument) {

                BsonType type = bsonReader.readBsonType();
                // Write key name if inside document
                if ((depth > 0) && !(inArray.get(depth)) && (type != BsonType.END_OF_DOCUMENT)) {
                    // The reader requires the name to be consumed before the value. Array elements
                    // have no name, so they skip this step.
                    String key = bsonReader.readName();
                    // Only a top-level "_id" counts as the key. A field with the same name inside
                    // a nested document is copied like any other field.
                    if (key.equals(keySteps[0]) && (depth == 1)) {
                        foundKey = true; 
                        if (removeKey) {
                            // The value is skipped together with its name. This removes the key,
                            // and foundKey stays true so the injection step at the end knows a key
                            // existed.
                            bsonReader.skipValue();
                            continue;
                        }
                    } 
                    generator.writeKey(key);
                }

                switch (type) {

                    case DOCUMENT:
                        bsonReader.readStartDocument();
                        generator.writeStartObject();
                        // Clearing the bit for the new depth also wipes any flag left by an
                        // earlier array at that same depth.
                        inArray.clear(++depth);
                        break;

                    case STRING:
                        String stringVal = bsonReader.readString();
                        generator.write(stringVal);
                        break;

                    case INT32:
                        int int32Val = bsonReader.readInt32();
                        generator.write(int32Val);
                        break;

                    case DECIMAL128:
                        Decimal128 decimal128Val = bsonReader.readDecimal128();
                        try {
                            // Decimal128 NaN and infinities cannot become BigDecimal and raise
                            // ArithmeticException. They are then stored as the double parsed from
                            // their text form.
                            BigDecimal decval = valueToDecimal(decimal128Val);
                            generator.write(decval);
                            break;
                        }
                        catch (ArithmeticException e) {
                            generator.write(Double.parseDouble(decimal128Val.toString()));
                            break;
                        } catch (IllegalArgumentException e){
                            // An IllegalArgumentException from the conversion or the write is
                            // reported as an out-of-range numeric value, with the original kept as
                            // the cause.
                            JsonException excp = 
                                makeException(MongoMessage.RR_NUMERIC_VALUE_OUT_OF_RANGE, decimal128Val);
                            excp.initCause(e);
                            throw excp;
                        }

                    case DOUBLE:
                        double doubleVal = bsonReader.readDouble();
                        generator.write(doubleVal);
                        break;

                    case INT64:
                        long int64Val = bsonReader.readInt64();
                        generator.write(int64Val);
                        break;

                    case OBJECT_ID:
                        ObjectId objectIdVal = bsonReader.readObjectId();
                        generator.writeId(objectIdVal.toByteArray());
                        break;

                    case BINARY:
                        byte subtype = bsonReader.peekBinarySubType();
                        // Records in the request log that this subtype appeared, before any
                        // subtype check runs.
                        if (subtype == 0x03 && log != null) {
                            log.put("type3", true);
                        }
                        // Only four subtypes are accepted: generic binary, the two UUID subtypes
                        // and vectors. Any other subtype is rejected before its data is read.
                        if (!(subtype == BsonBinarySubType.BINARY.getValue() ||
                              subtype == BsonBinarySubType.UUID_STANDARD.getValue() ||
                              subtype == BsonBinarySubType.UUID_LEGACY.getValue() ||
                              subtype == BsonBinarySubType.VECTOR.getValue())) {
                            throw makeException(MongoMessage.RR_INVALID_SUBTYPE, Byte.toString(subtype));
                        }
                        BsonBinary binVal = bsonReader.readBinaryData();
                        if (subtype == BsonBinarySubType.BINARY.getValue()) {
                            generator.write(binVal.getData());
                        }
                        else if (subtype == BsonBinarySubType.UUID_LEGACY.getValue() &&
                                 legacyUuidRepresentation != null) {
                            byte[] bytes = binVal.getData();
                            UUID uuid = UuidHelper.decodeBinaryToUuid(bytes, subtype, legacyUuidRepresentation);
                            byte[] newBytes = UuidHelper.encodeUuidToBinary(uuid, UuidRepresentation.STANDARD);
                            generator.writeId(newBytes);    
                        }
                        else if (subtype == BsonBinarySubType.VECTOR.getValue()) {
                            BinaryVector vector = binVal.asVector();
                            // Only int8 and float32 vectors are supported. They become Oracle
                            // VECTOR values and are written as OSON vector values.
                            switch (vector.getDataType()) {

                                case INT8:
                                    byte[] bsonInt8Vector = vector.asInt8Vector().getData();
                                    try {
                                        VECTOR oracleInt8Vector = VECTOR.ofInt8Values(bsonInt8Vector);
                                        OracleJsonValue jsonVal = osonFactory.createValue(oracleInt8Vector);
                                        generator.write(jsonVal);
                                    } catch (SQLException e) {
                                        // A failure to build the Oracle vector is wrapped as a SQL
                                        // error, with the SQLException kept as its cause.
                                        JsonException excp = makeException(MongoMessage.EX_SQL_ERROR);
                                        excp.initCause(e);
                                        throw excp;
                                    }
                                    break;

                                case FLOAT32:
                                    float[] bsonFloat32Vector = vector.asFloat32Vector().getData();
                                    try {
                                        VECTOR oracleFloat32Vector = VECTOR.ofFloat32Values(bsonFloat32Vector);
                                        OracleJsonValue jsonVal = osonFactory.createValue(oracleFloat32Vector);
                                        generator.write(jsonVal);
                                    } catch (SQLException e) {
                                        JsonException excp = makeException(MongoMessage.EX_SQL_ERROR);
                                        excp.initCause(e);
                                        throw excp;
                                    }
                                    break;

                                default: // other vector data types are rejected
                                    throw makeException(MongoMessage.RR_INVALID_SUBTYPE, Byte.toString(subtype));
                                    
                            }
                        }
                        else {
                            // Standard UUIDs, and legacy UUIDs when no representation is set, are
                            // stored as OSON id values. osonToBson turns a 16-byte id back into a
                            // standard UUID binary.
                            generator.writeId(binVal.getData());
                        }
                        break;

                    case DATE_TIME:
                        long date = bsonReader.readDateTime();
                        writeDateTime(generator, date);
                        break;

                    case BOOLEAN:
                        boolean boolVal = bsonReader.readBoolean();
                        generator.write(boolVal);
                        break;

                    case ARRAY:
                        bsonReader.readStartArray();
                        generator.writeStartArray();
                        depth++;
                        // The depth is raised before the bit is set, so the flag belongs to the
                        // new array's level. Elements read at that level then skip readName.
                        inArray.set(depth);
                        break;

                    case END_OF_DOCUMENT:

                        // BSON readers signal the end of an array and the end of a document the
                        // same way, so the flag for this depth decides which end call is valid.
                        if (inArray.get(depth))
                            bsonReader.readEndArray();
                        else
                            bsonReader.readEndDocument();

                        // Depth zero means the outermost document has ended. Any key to inject is
                        // written just before its closing marker, so an injected "_id" comes last
                        // in the OSON object.
                        if (--depth == 0) {

                            atEndOfDocument = true;

                            // A key is injected unless the input already had one that was kept.
                            // For example, with removeKey true and an existing "_id", the old
                            // value was skipped and the injected key replaces it. Nothing is
                            // injected if neither injectKey nor bsonKey is set.
                            if (! (foundKey && (! removeKey)) && 
                                ((injectKey != null) || (bsonKey != null))) {

                                generator.writeKey(keySteps[0]);

                                // If Key is document, method writeKey() writes out key value
                                if (bsonKey != null) {
                                    BsonType btype = bsonKey.getBsonType();
                                    switch (btype) {
                                    case DOCUMENT:  writeKey(generator, injectKey, null, bsonKey);
                                        break;
                                    case STRING: generator.write(bsonKey.asString().getValue());
                                        break;
                                    case INT32:  generator.write(bsonKey.asInt32().getValue());
                                        break;
                                    case DECIMAL128:
                                        try {
                                            BigDecimal decval = valueToDecimal(bsonKey.asDecimal128().getValue());
                                            generator.write(decval);
                                            break;
                                        }
                                        catch (ArithmeticException e) {
                                            generator.write(bsonKey.asDouble().getValue());
                                        }
                                        break;
                                    case DOUBLE: generator.write(bsonKey.asDouble().getValue());
                                        break;
                                    case INT64: generator.write(bsonKey.asInt64().getValue());
                                        break;
                                    case OBJECT_ID: generator.writeId(bsonKey.asObjectId().getValue().toByteArray());
                                        break;
                                    case BINARY: generator.write(bsonKey.asBinary().getData());
                                        break;
                                    case DATE_TIME: writeDateTime(generator, bsonKey.asDateTime().getValue());
                                        break;
                                    case BOOLEAN: generator.write(bsonKey.asBoolean().getValue());
                                        break;
                                    default: generator.write(injectKey.toString());
                                    }
                                }
                                else {
                                    // Without a bsonKey the injected key is always written as a
                                    // plain string.
                                    generator.write(injectKey);
                                }
                            }
                        }
                        generator.writeEnd();
                        break;

                    case NULL:
                        bsonReader.readNull();
                        generator.writeNull();
                        break;

                    case TIMESTAMP:
                        BsonTimestamp ts = bsonReader.readTimestamp();
                        // Timestamps, min and max keys, JavaScript, regular expressions, DB
                        // pointers, symbols and undefined have no OSON counterpart. Each is stored
                        // as its extended JSON object instead.
                        writeEJSON(generator, ts);
                        break;

                    case MIN_KEY:
                        bsonReader.readMinKey();
                        writeEJSON(generator, new BsonMinKey());
                        break; 

                    case MAX_KEY:
                        bsonReader.readMaxKey();
                        writeEJSON(generator, new BsonMaxKey());
                        break;

                    case JAVASCRIPT:
                        String js = bsonReader.readJavaScript();
                        writeEJSON(generator, new BsonJavaScript(js));
                        break;

                    case JAVASCRIPT_WITH_SCOPE:
                        String jsScope = bsonReader.readJavaScriptWithScope();
                        // The scope document that follows the code is copied into a new document,
                        // so the value can be rebuilt as a whole before it is written out.
                        BsonDocument result = new BsonDocument();
                        BsonDocumentWriter writer = new BsonDocumentWriter(result);
                        BsonJsonUtils.readAsBsonDocument(bsonReader, writer);
                        writeEJSON(generator, new BsonJavaScriptWithScope(jsScope, result));
                        break;

                    case REGULAR_EXPRESSION:
                        BsonRegularExpression regex = bsonReader.readRegularExpression();
                        writeEJSON(generator, regex);
                        break;

                    case DB_POINTER:
                        BsonDbPointer dbPointer = bsonReader.readDBPointer();
                        writeEJSON(generator, dbPointer);
                        break;

                    case SYMBOL:
                        String symbol = bsonReader.readSymbol();
                        writeEJSON(generator, new BsonSymbol(symbol));
                        break;

                    case UNDEFINED:
                        bsonReader.readUndefined();
                        writeEJSON(generator, new BsonUndefined());
                        break;

                    default:
                        throw makeException(Message.EX_UNSUPPORTED_DATA_TYPE, type.toString());
                }

            }

            // Done writing to generator
            generator.close();

            // Get Image as byte array, then reset

            byte[] result = out.toByteArray();
            // The buffer is reset after copying, so it can be used again without keeping this
            // document's bytes.
            out.reset();

            return result;
        }

        void writeEJSON(OracleJsonGenerator generator, BsonValue val) {

            // Only documents can be turned into JSON, so the value is wrapped under a one-letter
            // key. The wrapper's start and key are then skipped, and only the value's extended
            // JSON form is copied into the generator.
            BsonDocument wrap = new BsonDocument("v", val);
            JsonWriterSettings settings =
                JsonWriterSettings.builder().outputMode(JsonMode.EXTENDED).build();
            String eJson = wrap.toJson(settings); // extended json
            OracleJsonParser parser = osonFactory.createJsonTextParser
                (new StringReader(eJson));
            // Counts the open objects that belong to the value itself. The wrapper's closing brace
            // arrives when the count is zero and is dropped; for example, a timestamp's outer and
            // inner objects count to 2 and back to 0 before the wrapper's end is reached.
            int objectCounter = 0;
            parser.next();
            parser.next(); // skip over the wrapper object's start and its key
            while (parser.hasNext()) {
                OracleJsonParser.Event e = parser.next();
                switch (e) {

                    case KEY_NAME:
                        String key = parser.getString();
                        generator.writeKey(key);
                        break;

                    case VALUE_STRING:
                        String str = parser.getString();
                        generator.write(str);
                        break; 

                    case VALUE_DECIMAL:
                        BigDecimal dec = parser.getBigDecimal();
                        // Numbers with a real fraction stay decimal. Whole numbers, such as 5.0 or
                        // 1E+2, which strip to scale 0 or less, become an int or a long when they
                        // fit, so counters inside extended JSON keep integer types.
                        if (dec.stripTrailingZeros().scale() > 0) {
                            generator.write(dec);
                            break;
                        } else {
                            BigInteger bInt = dec.toBigIntegerExact();
                            if (bInt.compareTo(BigInteger.valueOf(Integer.MIN_VALUE)) >= 0 &&
                                bInt.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) <= 0) {
                                int iVal = parser.getInt();
                                generator.write(iVal);
                            } else if (bInt.compareTo(BigInteger.valueOf(Long.MIN_VALUE)) >= 0 &&
                                bInt.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) <= 0) {
                                long lVal = parser.getLong();
                                generator.write(lVal);
                            } else {
                                generator.write(dec);
                            }
                        }
                        break;

                    case VALUE_DOUBLE:
                    case VALUE_FLOAT:
                        double dVal = parser.getDouble();
                        generator.write(dVal);
                        break; 

                    case START_OBJECT:
                        objectCounter++;
                        generator.writeStartObject();
                        break;

                    case END_OBJECT:
                        // The post-decrement compares the count before lowering it. Only the
                        // wrapper's END_OBJECT sees zero, so no writeEnd is issued for it.
                        if (objectCounter-- == 0) {
                            break;
                        }
                        generator.writeEnd();
                        break;

                    case START_ARRAY:
                        generator.writeStartArray();
                        break;

                    case END_ARRAY:
                        generator.writeEnd();
                        break;

                    case VALUE_TRUE:
                        generator.write(true);
                        break;

                    case VALUE_FALSE:
                        generator.write(false);
                        break;

                    case VALUE_NULL:
                        generator.writeNull();
                        break;

                    default:
                        throw makeException(Message.EX_UNSUPPORTED_DATA_TYPE, e.toString());
                }
            }
        }

        private void writeDateTime(OracleJsonGenerator generator, long dateTime) {
            // BSON timestamp = epoch milliseconds
            // Convert the timestamp to an OffsetDateTime values so going
            // to use UTC offset
            OffsetDateTime odt = toOffsetDateTime(dateTime);
            // Write timestamp as new JSON datetime value
            try {
                // The generator throws IllegalArgumentException for dates outside the range it
                // accepts. Such dates are kept as their ISO-8601 text in the catch below.
                generator.write(odt);
            }
            catch(IllegalArgumentException e) {
                // OffsetDateTime value out of JSON-B Range, write it as a String
                String strDate = odt.toString();
                generator.write(strDate);
            } 
        }

        /** Convert an Oson document to a Bson document */
        private RawBsonDocument osonToBsonDocument(byte[] osonImage, String soid)
            throws JsonException
        {
            // The raw BSON bytes are wrapped without being parsed again. Fields are read lazily
            // from the bytes when accessed.
            return new RawBsonDocument(osonToBson(osonImage, soid)); 
        }

        private boolean keyMatchesString(OracleJsonValue val, 
                                         String skey) 
        {
            // A missing key never matches, so the caller's replacement id is used.
            if (val == null)
                return false;

            switch (val.getOracleJsonType()) {

            case STRING:
                // Strings must match exactly. Binary values compare their string form ignoring
                // case, so hex in either case matches, and numbers are compared through
                // checkNumericKey.
                return skey.equals(val.asJsonString().getString());

            case BINARY:
                String sval = val.asJsonBinary().getString();
                return skey.equalsIgnoreCase(sval);

            case FLOAT: case DOUBLE: case DECIMAL:
                return checkNumericKey(skey, val.asJsonNumber().bigDecimalValue());

            default:
                return false;
            }
        }

        /** Convert an Oson document to a Bson document.
         *  If soid is non-null, it is assumed to be a string 
         *  in hex or text format representing a valid MongoDB 
         *  _id value.
         */
        private byte[] osonToBson(byte[] osonImage, String soid)
            throws JsonException  
        {
            // A single buffer is shared by the optional key lookup and the streaming parser below.
            ByteBuffer byteBuffer = ByteBuffer.wrap(osonImage);
            BasicOutputBuffer outBuffer = new BasicOutputBuffer();
            BsonBinaryWriter writer = new BsonBinaryWriter(outBuffer);
            // The existing key is kept whenever the codec is not told to remove it. Even when
            // removal is requested, the block below keeps it if it already equals the replacement
            // id.
            boolean keepExistingKey = ! removeKey;

            if ((soid != null) && removeKey) {
                // Parses the whole image only to compare the existing "_id" with soid. If they
                // match, the stored value is kept, which preserves its OSON type instead of
                // rebuilding it from the string.
                OracleJsonValue doc = osonFactory.createJsonBinaryValue(byteBuffer);
                if (keyMatchesString(doc.asJsonObject().get(keySteps[0]), soid))
                    keepExistingKey = true;
                // Rewinds to position zero, so the parser created next starts reading at the
                // beginning of the image.
                byteBuffer.rewind();
            } 

            OsonParserImpl binaryParser = (OsonParserImpl)osonFactory.createJsonBinaryParser(byteBuffer);

            // A top-level scalar or array cannot become a BSON document, so it is rejected. The
            // writer is closed first.
            if (binaryParser.next() != OracleJsonParser.Event.START_OBJECT) {
                writer.close();
                throw makeException(Message.EX_DOCUMENT_NOT_OBJECT);
            }

            writer.writeStartDocument();

            if (keepExistingKey) {
                // toEntry moves the parser to the "_id" value if one exists. A false result means
                // there is nothing to keep, so a supplied soid is written instead.
                keepExistingKey = binaryParser.toEntry(keySteps[0]);
                if (keepExistingKey) {
                    writer.writeName(keySteps[0]);
                    // Depth 0 makes writeEvents copy exactly one value, the key, and then return.
                    // The parser is then reset and moved back into the object so the full pass
                    // below can start.
                    writeEvents(binaryParser, writer, 0, keySteps, false);
                    binaryParser.reset();
                    binaryParser.next();
                    // The existing key has been written, so the replacement id must not be written
                    // as well.
                    soid = null; 
                }
            }

            // Writes the replacement id at the front of the document, so "_id" comes first whether
            // it is kept or replaced.
            if ((soid != null) && ! keepExistingKey) 
                writeKey(writer, soid);

            // Depth 1 copies the object's remaining fields until its END_OBJECT. The top-level
            // "_id" is skipped there because it is already written or is being replaced.
            writeEvents(binaryParser, writer, 1, keySteps, false);

            writer.close();
            return outBuffer.toByteArray();
        }
    
        private void writeKey(BsonWriter writer, String skey) 
            throws JsonException
        {
            if (skey == null) 
                return; 

            int slen = skey.length(); 
            // The field name is always written first. Only the value's type depends on the
            // string's shape.
            writer.writeName(keySteps[0]);

            if (keyIsId) {
                // With an id key, a 24-character hex string becomes an ObjectId and a 32-character
                // hex string becomes a standard UUID binary. Any other string, including hex of
                // other lengths, stays a string.
                if (slen == (OID_BYTES*2) && ByteArray.isHex(skey)) { 
                    ObjectId okey = new ObjectId(skey);
                    writer.writeObjectId(okey); 
                    return;
                }
                else if (slen == (UUID_BYTES*2) && ByteArray.isHex(skey)) { 
                    BsonBinary ukey = new BsonBinary(BsonBinarySubType.UUID_STANDARD, ByteArray.hexToRaw(skey)); 
                    writer.writeBinaryData(ukey); 
                    return;
                }
            }

            writer.writeString(skey); 
        }
    }

    public static BigDecimal valueToDecimal(Decimal128 decval) 
    {
        // Zero values, including negative zero, map to BigDecimal.ZERO.
        if (!(decval.equals(Decimal128.POSITIVE_ZERO) ||
              decval.equals(Decimal128.NEGATIVE_ZERO)))
            return decval.bigDecimalValue();
        else
            return BigDecimal.ZERO;
    }

    /** Converts long epoch milliseconds to OffsetDateTime value
      *
      * @param dateTime epoch milliseconds
      * @return OffsetDateTime value
      */
    public static OffsetDateTime toOffsetDateTime (long dateTime) {
        // Interpreted in UTC. For example, 1500 gives the instant 1.5 seconds after the epoch,
        // with offset Z.
        Instant instant = Instant.ofEpochMilli(dateTime);
        return OffsetDateTime.ofInstant(instant, ZoneOffset.UTC);
    }

    /** Write parsed oson instance using native BSON format 
     * 
     *  @param parser  JSON parser pointing to event stream
     *  @param writer  MongoDB BSON writer to receive events
     *  @param root    if true, document starting at current pos is top-level
     *  @throws        MongoSodaException if non-JSON or JSON-B error
     */
    public static void writeEvents (OracleJsonParser parser, BsonBinaryWriter writer, boolean root)
        throws MongoSodaException {

        // Only a top-level document read by OsonParserImpl can jump to its "_id" entry, so only
        // then is the key moved first. Other parsers are copied in their own order, with root
        // still rejecting top-level values that are not objects.
        if (root && (parser instanceof OsonParserImpl))
            writeEventsKeyFirst((OsonParserImpl)parser, writer);
        else
            writeEvents(parser, writer, 0, null, root);
    }

    /** Write a top-level oson document to a bson stream. Ensures key 
      *  is first. Input parser is assumed to be positioned at document start.
      *
      *  @param parser  JSON parser pointing to event stream
      *  @param writer  MongoDB BSON writer to receive events
      *  @throws        MongoSodaException if the document is not an object
      *                 or cannot be converted
      */
    private static void writeEventsKeyFirst(OsonParserImpl parser, BsonBinaryWriter writer)
        throws MongoSodaException {

        // Consumes the object's start, which puts the parser where toEntry and the depth-1 pass
        // below expect it.
        if (parser.next() != OracleJsonParser.Event.START_OBJECT)
            throw new MongoSodaException(Message.EX_DOCUMENT_NOT_OBJECT.get());

        try {
            writer.writeStartDocument();

            boolean hasKey = parser.toEntry(ID_FIELD);

            // If a key exists, it is written first as one value. The parser is then reset and
            // re-entered, so the second pass copies every other field and skips the top-level
            // "_id".
            if (hasKey) {
                writer.writeName(ID_FIELD);
                writeEvents(parser, writer, 0, ID_STEPS, false);
                parser.reset();
                parser.next();
            }

            writeEvents(parser, writer, 1, ID_STEPS, false);
        }
        catch (OracleJsonException e) {
        
            // Conversion failures reach callers as MongoSodaException. The parser's message is
            // kept when present, and the original exception is kept as the cause.
            if (e.getMessage() != null) {
                MongoSodaException wrapped = new MongoSodaException(e.getMessage());
                wrapped.initCause(e);
                throw wrapped;
            } else {
                throw new MongoSodaException(e);
            }
        }
    }

    /** Method to write events corresponding to a parsed JSON document or array
     *  @param parser      JSON-B parser
     *  @param depth       current depth of document
     *  @param keySteps    ID field name
     *  @param bsonWriter  MongoDB writer to receive BSON
     *  @param root        boolean to indicate this is root of document
     *  @throws JsonException
     */
    private static void writeEvents(OracleJsonParser parser, BsonBinaryWriter bsonWriter, int depth,
                                   String[] keySteps, boolean root)
        throws JsonException {

        // Set after a top-level "_id" name is read, and cleared by the value that follows, so that
        // one value is skipped. Key-first callers have already written that key.
        boolean isStringID = false; 

        // The loop ends when the depth returns to zero. Starting at 0 copies one value; starting
        // at 1 copies an already opened object up to its END_OBJECT.
        do {

            OracleJsonParser.Event event = parser.next();

            switch (event) {

                case END_OBJECT:
                    depth--;
                    bsonWriter.writeEndDocument();
                    break;

                case END_ARRAY:
                    depth--;
                    bsonWriter.writeEndArray();
                    break;

                case KEY_NAME:
                    String key = parser.getString();

                    // Only a top-level "_id" is suppressed, and its name is not written. Names at
                    // other depths, and every name when keySteps is null, are copied.
                    if (keySteps != null && 
                        key.equals(keySteps[0]) &&
                        (depth == 1)) 
                        isStringID = true;
                    else
                        bsonWriter.writeName(key);

                    break;

                case START_ARRAY:
                    // A skipped container key is consumed as a whole with skipArray or skipObject.
                    // The depth is left unchanged, so the loop keeps running.
                    if (isStringID) { // at _id of form: { "_id": [ ... ] }

                        isStringID = false; 
                        parser.skipArray();
                    }
                    else {
                        // With root set, a top-level array is rejected. Only a top-level object
                        // can become a BSON document.
                        objectCheck(root && depth == 0);
                        depth++;
                        bsonWriter.writeStartArray();
                    }
                    break;

                case START_OBJECT:
                    if (isStringID) { // at _id of form: { "_id": { ... } }

                        isStringID = false; 
                        parser.skipObject();
                    }
                    else { 
                        depth++;
                        bsonWriter.writeStartDocument();
                    }
                    break;

                // JSON field values
                case VALUE_FALSE:

                    objectCheck(root && depth == 0);

                    if (isStringID)
                        isStringID = false;
                    else
                        bsonWriter.writeBoolean(false);

                    break;

                case VALUE_NULL:

                    objectCheck(root && depth == 0);

                    if (isStringID)
                        isStringID = false;
                    else
                        bsonWriter.writeNull();

                    break;

                case VALUE_DECIMAL:

                    if (isStringID) { // at _id of form: { "_id": <number> }
                        isStringID = false; 
                    }
                    else {

                        objectCheck(root && depth == 0);

                        // The decimal's target type decides the BSON number type: none gives a
                        // double, DECIMAL gives Decimal128, LONG gives int64 and INT gives int32.
                        OracleJsonDecimal decimal = parser.getValue().asJsonDecimal();
                        OracleJsonDecimal.TargetType targetType = decimal.getTargetType();

                        if (targetType == null) {
                            try {
                                // doubleValue throws for infinite values. The NUMBER form then
                                // tells positive from negative infinity, and anything else is
                                // reported as an unsupported conversion.
                                bsonWriter.writeDouble(decimal.doubleValue());
                            } catch (java.lang.IllegalArgumentException ex) {
                                // infinite values are identified through the NUMBER form
                                NUMBER nbr = decimal.getNUMBER();
                                if (nbr.isInf()) {
                                    bsonWriter.writeDouble(Double.POSITIVE_INFINITY);
                                    break;
                                }
                                else if (nbr.isNegInf()) {
                                    bsonWriter.writeDouble(Double.NEGATIVE_INFINITY);
                                    break;
                                }
                                // if its not Inf or -Inf there must be something wrong
                                throw new OracleJsonException("Unsupported conversion");
                            }
                        }
                        else {

                            switch (targetType) {

                                case DECIMAL:

                                    BigDecimal decimal128Val = decimal.bigDecimalValue();

                                    // For example, the 35-digit value
                                    // 12345678901234567890123456789012345 rounds half-even to
                                    // 1.234567890123456789012345678901234E+34. The dropped 5 is an
                                    // exact half and the kept digit 4 is even, so it stays.
                                    if (decimal128Val.precision() > 34) 
                                        decimal128Val = decimal128Val.round(HALF_EVEN_ROUND);
                                    bsonWriter.writeDecimal128(new Decimal128(decimal128Val));
                                    break;

                                case LONG:
                                    long int64Val = decimal.longValue();
                                    bsonWriter.writeInt64(int64Val);
                                    break;

                                case INT: 
                                    int int32Val = decimal.intValue(); 
                                    bsonWriter.writeInt32(int32Val);
                                    break;

                            }
                        }

                    }
                    break;

                case VALUE_DOUBLE:
                case VALUE_FLOAT:

                    objectCheck(root && depth == 0);

                    if (isStringID) { // at _id of form: { "_id": <number> }
                        isStringID = false; 
                    }
                    else {
                       double dVal = parser.getDouble();
                       bsonWriter.writeDouble(dVal);
                    }
                    break;

                case VALUE_STRING:

                    objectCheck(root && depth == 0);

                    if (isStringID)
                        isStringID = false;
                    else
                        bsonWriter.writeString(parser.getString());

                    break;

                case VALUE_TRUE:

                    objectCheck(root && depth == 0);

                    if (isStringID)
                        isStringID = false;
                    else
                        bsonWriter.writeBoolean(true);

                    break;

                case VALUE_BINARY:

                    objectCheck(root && depth == 0);

                    if (isStringID) {
                        isStringID = false;
                        break;
                    }
                    
                    OracleJsonBinary bin = parser.getValue().asJsonBinary();
                    byte[] binVal = bin.getBytes();
                    
                    // Id values map back to the BSON types that bsonToOson stored as ids: 12 bytes
                    // become an ObjectId and 16 bytes a standard UUID. Any other length, and all
                    // binary values that are not ids, become generic binary data.
                    if (bin.isId()) {
                        if (binVal.length == OID_BYTES) {
                            bsonWriter.writeObjectId(new ObjectId(binVal));
                        } else if (binVal.length == UUID_BYTES){
                            bsonWriter.writeBinaryData(new BsonBinary(BsonBinarySubType.UUID_STANDARD, binVal));
                        } else {    
                            bsonWriter.writeBinaryData(new BsonBinary(binVal));
                        }
                    } 
                    else {
                        bsonWriter.writeBinaryData(new BsonBinary(binVal));
                    }
                    break; 

                case VALUE_TIMESTAMP:
                case VALUE_DATE:

                    objectCheck(root && depth == 0);

                    if (isStringID) {
                        isStringID = false;
                    }
                    else { 
                        // Dates and timestamps without an offset are read as UTC. BSON stores them
                        // as epoch milliseconds.
                        LocalDateTime ldt = parser.getLocalDateTime();
                        writeInstant(ldt.toInstant(ZoneOffset.UTC), bsonWriter); 
                    }
                    break;

                case VALUE_TIMESTAMPTZ:

                    objectCheck(root && depth == 0);

                    if (isStringID) {
                        isStringID = false;
                    }
                    else { 
                        // The offset is applied when converting to an instant, so equal moments
                        // written with different offsets give the same BSON date.
                        OffsetDateTime odt = parser.getOffsetDateTime();
                        writeInstant(odt.toInstant(), bsonWriter); 
                    }
                    break;

                case VALUE_INTERVALYM:
                case VALUE_INTERVALDS:

                    objectCheck(root && depth == 0);
                    // Intervals have no BSON type, so they are stored as their string form.
                    bsonWriter.writeString(parser.getString());
                    break;

                case VALUE_VECTOR:
                    OracleJsonVector vector = (OracleJsonVector) parser.getValue();
                    VECTOR sqlVector = vector.getVECTOR();
                    if (sqlVector.getLength() > 0) { 
                        // Zero-length vectors are skipped

                        OracleType type;
                        try {
                            type = sqlVector.getType();
                        } catch (SQLException e) {
                            throw new OracleJsonException(MongoMessage.RR_UNSUPPORTED_VECT_TYPE.get());
                        }

                        // Only int8 and float32 vectors have BSON vector forms; other element
                        // types are rejected. Failing to read the type is reported the same way.
                        switch (type) {

                            case VECTOR_INT8:
                                byte[] int8Nums = vector.getByteArray();
                                BinaryVector int8Vector = BinaryVector.int8Vector(int8Nums);
                                bsonWriter.writeBinaryData(new BsonBinary(int8Vector));
                                break;

                            case VECTOR_FLOAT32:
                                float[] floats = vector.getFloatArray();
                                BinaryVector float32Vector = BinaryVector.floatVector(floats);
                                bsonWriter.writeBinaryData(new BsonBinary(float32Vector));
                                break;

                            default: // other vector types are not supported
                                throw new OracleJsonException(MongoMessage.RR_UNSUPPORTED_VECT_TYPE.get());
                        }
                    }
                    break;
            }
        } while (depth != 0);
    }

    private static void writeInstant(Instant instant, BsonBinaryWriter bsonWriter) {

        // Milliseconds come from the seconds plus the truncated nanoseconds. For example, 1.5
        // seconds after the epoch gives 1000 + 500 = 1500, and half a second before gives -1000 +
        // 500 = -500, because the nano part is never negative.
        long total = instant.getEpochSecond()*1000L + instant.getNano()/1000000;
        bsonWriter.writeDateTime(total);
    }

    private static void objectCheck(boolean root)
        throws JsonException {
            
        // Rejects a scalar or array found at depth 0 of a root document. Callers pass false
        // whenever they are converting a nested value.
        if (root) 
            throw new OracleJsonException(Message.EX_DOCUMENT_NOT_OBJECT.get());
    }
}
