/*
 * Models an OP_MSG wire message: flag bits followed by sections, each either a single body
 * document (kind 0) or a named sequence of documents (kind 1). read parses sections from a buffer,
 * merge appends another message's sections, size computes and caches the encoded length, and
 * serialize writes the header and sections back out. Adding sections resets the cached size to -1
 * so that the next size() recomputes it. Documents are held as RawBsonDocument, which size and
 * serialize rely on when they cast.
 */
package oracle.ml;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.json.common.Configuration;

import org.bson.BsonDocument;
import org.bson.BsonSerializationException;
import org.bson.RawBsonDocument;
import org.bson.io.BsonInputMark;
import org.bson.io.ByteBufferBsonInput;

public class MongoOpMsg extends MongoOp {
    @Override
    public OpType getType() {
        return OpType.MSG;
    }

    private int flags = 0;

    /**
     * Bit 0 means a 4-byte checksum ends the message; bit 1 is the more-to-come bit that
     * hasMoreToCome reports.
     */
    private static final int FLAG_CHECKSUM_PRESENT = 0x01;
    private static final int FLAG_MORE_TO_COME = 0x02;

    private ArrayList<MongoMsgSection> sections = new ArrayList<>();

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public List<MongoMsgSection> getSections() {
        return Collections.unmodifiableList(sections);
    }

    public boolean hasMoreToCome() {
        return (flags & FLAG_MORE_TO_COME) != 0;
    }


    public MongoMsgSection createSection() {
        size = -1;
        MongoMsgSection sect = new MongoMsgSection();
        this.sections.add(sect);
        return sect;
    }

    public MongoMsgSection createSection(String name) {
        size = -1;
        MongoMsgSection sect = new MongoMsgSection(name);
        this.sections.add(sect);
        return sect;
    }

    @Override
    void read(ByteBufferBsonInput in) {
        int kind;
        BsonInputMark mark;
        byte[] raw;
        // The input size is captured first because createSection resets size to -1. inputEnd then
        // excludes a trailing checksum, so documents cannot extend into it.
        int initialInputSize = size;
        int flags = in.readInt32();
        boolean checksumPresent = (flags & FLAG_CHECKSUM_PRESENT) != 0;
        setFlags(flags);

        int inputEnd = checksumPresent ? initialInputSize - 4 : initialInputSize;
        while (in.hasRemaining()) {
            // With a checksum present, the loop ends if only those 4 bytes remain; otherwise the
            // mark puts them back for the kind byte.
            if (checksumPresent) {
                mark = in.getMark(4);
                in.skip(4);
                if (!in.hasRemaining()) {
                    break;
                }
                mark.reset();
            }

            kind = in.readByte() & 0xFF;
            if (kind == 0) {
                // A kind 0 section carries one document, bounded by the bytes left before
                // inputEnd.
                RawBsonDocument doc = readDocument(in, inputEnd - in.getPosition());
                createSection().addDocument(doc);
            } else if (kind == 1) {
                // The sequence length counts its own 4 bytes, the null-terminated name and the
                // documents, but not the kind byte.
                int nbytes = in.readInt32();
                if (nbytes < 4 || (nbytes - 4 > inputEnd - in.getPosition())) {
                    throw new BsonSerializationException("Invalid BSON document sequence length: " + nbytes);
                }

                int sectionBytes = nbytes;

                int startPos = in.getPosition();
                String sectionName = in.readCString();
                MongoMsgSection sect = createSection(sectionName);
                nbytes -= 4;
                // Worked example: a length of 30 with the name "documents" (9 bytes plus
                // terminator) leaves 30 - 4 - 10 = 16 bytes of documents. A name longer than the
                // declared length leaves a negative count and throws.
                nbytes -= in.getPosition() - startPos;

                if (nbytes < 0) {
                    throw new BsonSerializationException("Invalid BSON document sequence length: " + sectionBytes);
                }
                while (nbytes > 0) {
                    // Each document is limited to the bytes still left in the sequence, so one
                    // that overruns it throws.
                    raw = readDocumentBytes(in, nbytes);
                    sect.addDocument(new RawBsonDocument(raw));
                    nbytes -= raw.length;
                }
            } else {
                throw new UnsupportedOperationException();
            }
        }
    }

    /**
     * Appends each section of fromMsg to the matching section here: kind 1 sections match by name,
     * and a new section is created when none matches. A second body section makes it return false,
     * possibly after earlier sections were already appended, so the message can be left partly
     * merged; true means every section went in.
     */
    public boolean merge(MongoOpMsg fromMsg) {
        for (MongoMsgSection newsect : fromMsg.sections) {
            MongoMsgSection section = null;

            for (int i = 0; i < this.sections.size(); i++) {
                section = this.sections.get(i);
                if (section.kind == newsect.kind) {
                    if (section.kind == 0) {// only 1 section of this kind is allowed
                        return false;
                    } else if (section.name == newsect.name || section.name.equals(newsect.name)) {
                        break;
                    }
                }
                // Cleared on each non-matching pass, so section is non-null after the loop only
                // when a named match broke out.
                section = null;
            }
            if (section == null) {
                if (newsect.kind == 0) {
                    section = createSection();
                } else {
                    section = createSection(newsect.name);
                }
            }
            size = -1;
            for (BsonDocument doc : newsect.getDocuments()) {
                section.addDocument(doc);
            }
        }
        return true;
    }

    @Override
    public void reset() {
        super.reset();
        flags = 0;
        sections.clear();
    }

    @Override
    public int size() {
        // Adds the header, 4 flag bytes, one kind byte per section, the length field and
        // null-terminated name for kind 1, and every document's bytes. Example: one body section
        // with a 22-byte document gives 16 + 4 + 1 + 22 = 43.
        if (size == -1) {
            size = HEADER_SIZE + 4;
            for (MongoMsgSection section : sections) {
                int kind = section.getKind();
                size++; // kind
                if (kind == 1) {
                    size += 4; // size
                    size += section.getNameBytes().length + 1; // name
                }

                for (BsonDocument doc : section.getDocuments()) {
                    size += ((RawBsonDocument) doc).getByteBuffer().remaining();
                }
            }
        }
        return size;
    }

    /**
     * Holds the documents of one section. Kind 0 has no name and is sized for one document; kind 1
     * has a name and any number of documents. getNameBytes is only called for kind 1.
     */
    public static class MongoMsgSection {
        final String name;
        final int kind;
        private final ArrayList<BsonDocument> documents;

        private MongoMsgSection(String name, int kind) {
            int num = kind == 0 ? 1 : 10;
            this.kind = kind;
            this.name = name;
            documents = new ArrayList<>(num);
        }

        private MongoMsgSection(String name) {
            int num = 10;
            this.kind = 1;
            this.name = name;
            documents = new ArrayList<>(num);
        }
        private MongoMsgSection() {
            int num = 1;
            this.kind = 0;
            this.name = null;
            documents = new ArrayList<>(num);
        }

        public int getKind() {
            return kind;
        }

        public byte[] getNameBytes() {
            return name.getBytes(Configuration.DEFAULT_CHARSET);
        }

        String getName() {
            return name;
        }

        void addDocument(BsonDocument doc) {
            documents.add(doc);
        }

        public List<BsonDocument> getDocuments() {
            return documents;
        }
    }

    @Override
    public void toString(StringBuilder sb) {
        sb.append("MSG\n");
        super.toString(sb);
        sb.append("  flags = " + Integer.toString(flags) + "\n");
        for (MongoMsgSection sect : sections) {
            if (sect.name != null) {
                sb.append("  section(" + sect.name + ")\n");
            } else {
                sb.append("  section()\n");
            }
            if (sect.documents.size() > 0) {
                sb.append("[\n");
                for (BsonDocument doc : sect.documents) {
                    sb.append(doc.toString());
                    sb.append("\n");
                }
                sb.append("]\n");
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);
        toString(sb);
        return sb.toString();
    }

    @Override
    public void serialize(ByteBuffer output) {
        writeHeader(output);
        output.putInt(0); // flags

        for (MongoMsgSection section : getSections()) {
            int kind = section.getKind();
            output.put((byte) kind);
            if (kind == 1) {
                byte[] name = section.getNameBytes();
                // The sequence length excludes the kind byte and counts its own 4 bytes.
                int size = 4 + name.length + 1;
                for (BsonDocument doc : section.getDocuments()) {
                    size += ((RawBsonDocument) doc).getByteBuffer().remaining();
                }
                output.putInt(size);
                output.put(name);
                output.put((byte) 0);
            }
            for (BsonDocument doc : section.getDocuments()) {
                output.put(((RawBsonDocument) doc).getByteBuffer().asNIO());
            }
        }
    }
}
