package oracle.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

import org.bson.BsonDecimal128;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonObjectId;
import org.bson.BsonRegularExpression;
import org.bson.BsonString;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

/**
 * The rules under the wire protocol: message framing, collation and timeout settings, and the
 * rewrite of Mongo filters into SODA filters.
 */
class MongoRulesTest {

    /**
     * Encodes the document into raw BSON bytes, the form the messages carry.
     */
    private static RawBsonDocument raw(BsonDocument doc) {
        return new RawBsonDocument(doc, new BsonDocumentCodec());
    }

    /**
     * A reply with a document sequence (kind 1) reads back as it was written: the sequence
     * length counts its own four bytes.
     */
    @Test
    void opMsgWithDocumentSequenceRoundTrips() {
        // The unnamed section is the body. The "cursor" section is a document sequence holding two
        // documents.
        MongoOpMsg reply = new MongoOpMsg();
        reply.setRequestID(7);
        reply.setResponseTo(3);
        reply.createSection().addDocument(raw(new BsonDocument("ok", new BsonInt32(1))));
        MongoOpMsg.MongoMsgSection cursor = reply.createSection("cursor");
        cursor.addDocument(raw(new BsonDocument("a", new BsonInt32(1))));
        cursor.addDocument(raw(new BsonDocument("b", new BsonInt32(2))));

        // The buffer is sized exactly to size(), so nothing remaining after serialize shows size()
        // equals the bytes written. The wire format is little-endian.
        ByteBuffer out = ByteBuffer.allocate(reply.size()).order(ByteOrder.LITTLE_ENDIAN);
        reply.serialize(out);
        assertEquals(0, out.remaining());
        out.flip();
        // The frame opens with its total length, and that length includes its own four bytes.
        assertEquals(reply.size(), out.getInt());

        // After the length is read, slice() starts at the next field, so readOperation receives
        // the frame without its length prefix.
        MongoOpMsg read = (MongoOpMsg) new MongoOpFactory().readOperation(out.slice().order(ByteOrder.LITTLE_ENDIAN));
        assertEquals(7, read.getRequestID());
        assertEquals(2, read.getSections().size());
        assertEquals("cursor", read.getSections().get(1).getName());
        assertEquals(2, read.getSections().get(1).getDocuments().size());
        assertEquals(2, read.getSections().get(1).getDocuments().get(1).getInt32("b").getValue());
    }

    /**
     * A reply may carry a document that views part of a larger buffer, such as a sub-document of
     * a request; the frame counts only that document's bytes.
     */
    @Test
    void repliesCountOnlyTheBytesOfEmbeddedDocuments() {
        // "doc" is taken from the encoded parent, so its bytes lie inside the parent's buffer.
        RawBsonDocument embedded = (RawBsonDocument) raw(new BsonDocument("x", new BsonInt32(1))
            .append("doc", new BsonDocument("a", new BsonInt32(1)))).getDocument("doc");
        MongoOpReply reply = new MongoOpReply();
        reply.addDocument(embedded);
        MongoOpMsg msg = new MongoOpMsg();
        msg.createSection().addDocument(embedded);
        msg.createSection("cursor").addDocument(embedded);
        for (MongoOp op : new MongoOp[] { reply, msg }) {
            // The 64 spare bytes give room to overrun. The position must still equal size(), so no
            // bytes of the enclosing document are written.
            ByteBuffer out = ByteBuffer.allocate(op.size() + 64).order(ByteOrder.LITTLE_ENDIAN);
            op.serialize(out);
            assertEquals(op.size(), out.position());
        }
    }

    @Test
    void collationStrengthFiveIsAcceptedOtherLocalesAreNot() throws Exception {
        // Strength 5 is accepted with locale "fr". The same locale at strength 2 is refused as an
        // unsupported option.
        MongoCmd.validateCollation(new BsonDocument("collation",
            new BsonDocument("locale", new BsonString("fr")).append("strength", new BsonInt32(5))), "find");
        MongoSodaException e = assertThrows(MongoSodaException.class, () -> MongoCmd.validateCollation(
            new BsonDocument("collation", new BsonDocument("locale", new BsonString("fr"))
                .append("strength", new BsonInt32(2))), "find"));
        assertEquals(MongoMessage.RR_NOT_SUPPORT_OPTION.getKey(), e.getErrorCode());
    }

    /**
     * The listener's timeouts come as the settings give them ("30m") or in milliseconds.
     */
    @Test
    void timeoutsTakeDurationsOrMilliseconds() throws Exception {
        MongoConfiguration conf = new MongoConfiguration(Map.of("mongo.idle.timeout", "30m", "mongo.op.timeout", "90000"));
        // "30m" is 30 × 60 × 1000 = 1,800,000 ms, and a bare number is already in milliseconds.
        assertEquals(1_800_000L, conf.getIdleTimeout());
        assertEquals(90_000L, conf.getOpTimeout());
        // A value that is neither form fails with NumberFormatException when the configuration is
        // built.
        assertThrows(NumberFormatException.class, () -> new MongoConfiguration(Map.of("mongo.op.timeout", "5 weeks")));
    }

    /**
     * In-memory sorts order NaN below every number, whichever side it is on.
     */
    @Test
    void nanSortsBelowNumbers() {
        org.bson.BsonDouble nan = new org.bson.BsonDouble(Double.NaN);
        // NaN is below a number on either side and equal to NaN, unlike the == operator on
        // doubles. This also holds against Decimal128.
        assertEquals(-1, BsonJsonUtils.compareTo(nan, new BsonInt32(1)));
        assertEquals(1, BsonJsonUtils.compareTo(new BsonInt32(1), nan));
        assertEquals(0, BsonJsonUtils.compareTo(nan, nan));
        assertEquals(-1, BsonJsonUtils.compareTo(nan, new BsonDecimal128(Decimal128.parse("1"))));
    }

    /**
     * Documents with the same field names compare by their values, a regular expression matches
     * anywhere in a string, and a path through a missing field matches nothing.
     */
    @Test
    void inMemoryComparisonAndMatch() throws Exception {
        // The field names are the same, so the values decide: 1 against 2 gives -1.
        assertEquals(-1, BsonJsonUtils.compareTo(BsonDocument.parse("{a: 1}"), BsonDocument.parse("{a: 2}")));
        BsonDocument doc = BsonDocument.parse("{name: 'annabel', tags: {}}");
        // "nab" lies inside "annabel", so the pattern matches without anchors.
        assertTrue(BsonJsonUtils.match(doc, new BsonDocument("name",
            new BsonDocument("$regex", new BsonRegularExpression("nab"))), null));
        // "tags" is empty, so the path through "x" finds nothing; the document simply does not
        // match and no error is raised.
        assertFalse(BsonJsonUtils.match(doc, BsonDocument.parse("{'tags.x.y': 1}"), null));
    }

    private static FilterRewriteOptions options(boolean idRewrite) {
        return new FilterRewriteOptions.Builder().idRewrite(idRewrite).build();
    }

    private static BsonDocument regex(String pattern, String options) {
        return new BsonDocument("$regex", new BsonString(pattern)).append("$options", new BsonString(options));
    }

    @Test
    void filterRewriteTurnsRegexAndKeysIntoSodaForms() throws Exception {
        ObjectId id = new ObjectId();
        BsonDocument filter = new BsonDocument("_id", new BsonObjectId(id))
            .append("name", new BsonRegularExpression("^an", "i"))
            .append("tags", new BsonDocument("$elemMatch",
                new BsonDocument("k", new BsonDocument("$regex", new BsonString("x")).append("$options", new BsonString("m")))));

        // With idRewrite, the ObjectId condition on _id becomes "$id" with the id's 24-digit hex
        // string.
        BsonDocument rewritten = MongoSodaFilter.rewrite(filter, options(true));
        assertEquals(new BsonString(id.toHexString()), rewritten.get("$id"));
        // A BSON regular expression becomes a {$regex, $options} pair of strings. Inside
        // $elemMatch, a pair already in that form keeps it.
        assertEquals(regex("^an", "i"), rewritten.get("name"));
        assertEquals(new BsonDocument("$elemMatch", new BsonDocument("k", regex("x", "m"))), rewritten.get("tags"));

        // without idRewrite the _id stays a condition on the content
        assertEquals(new BsonObjectId(id), MongoSodaFilter.rewrite(filter, options(false)).get("_id"));
        // $or given a number instead of an array is refused as an invalid argument.
        MongoSodaException e = assertThrows(MongoSodaException.class,
            () -> MongoSodaFilter.rewrite(BsonDocument.parse("{\"$or\": 1}"), options(false)));
        assertEquals(MongoMessage.RR_INVALID_ARGUMENT.getKey(), e.getErrorCode());
    }
}
