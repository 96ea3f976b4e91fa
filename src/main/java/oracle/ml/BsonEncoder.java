/*
 * Turns documents into raw BSON in one of two ways. An in-memory BsonDocument is encoded through
 * one shared codec. JSON text is parsed, its parser events are written into a BSON writer over a
 * growing buffer, and the buffer's bytes become the document.
 */
package oracle.ml;

import java.io.StringReader;

import jakarta.json.JsonException;

import oracle.json.common.JsonFactoryProvider;
import oracle.ml.oson.BsonOsonCodecFactory;
import oracle.sql.json.OracleJsonParser;

import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.io.BasicOutputBuffer;

/**
 * Encodes documents to raw BSON for the wire.
 */
public final class BsonEncoder {

    private static final BsonDocumentCodec CODEC = new BsonDocumentCodec();

    private BsonEncoder() {
    }

    public static RawBsonDocument toRawBsonDocument(BsonDocument doc) {
        return new RawBsonDocument(doc, CODEC);
    }

    /**
     * Reads JSON text (collection metadata, statistics) into BSON through the JSON parser of the
     * factory provider.
     */
    public static RawBsonDocument toRawBsonDocument(String json, JsonFactoryProvider provider)
        throws MongoSodaException {
        BasicOutputBuffer out = new BasicOutputBuffer();
        try (OracleJsonParser parser = provider.getJsonFactory().createJsonTextParser(new StringReader(json));
             BsonBinaryWriter writer = new BsonBinaryWriter(out)) {
            BsonOsonCodecFactory.writeEvents(parser, writer, true);
        } catch (JsonException e) {
            // Only JSON parse errors are wrapped here, keeping their message and cause; other
            // exceptions pass through unchanged.
            throw new MongoSodaException(e.getMessage(), e);
        }
        // The buffer is read only after try-with-resources has closed the writer, so the BSON
        // written is complete.
        return new RawBsonDocument(out.toByteArray());
    }
}
