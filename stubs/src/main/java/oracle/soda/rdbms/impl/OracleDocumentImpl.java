/*
 * Stand-in for the document store library (see CollectionDescriptor): a document, its content
 * held as JSON text or in the binary JSON format of oracle.jdbc.driver.json.tree.JsonTree.
 */
package oracle.soda.rdbms.impl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import jakarta.json.JsonValue;

import oracle.jdbc.driver.json.tree.JsonTree;
import oracle.json.common.DocumentCodec;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.sql.json.OracleJsonValue;

public class OracleDocumentImpl implements OracleDocument {

    private final String key;
    private byte[] content;
    private boolean binary;

    OracleDocumentImpl(String key, byte[] content, boolean binary) {
        this.key = key;
        this.content = content;
        this.binary = binary;
    }

    static OracleDocumentImpl fromText(String key, String text) {
        return new OracleDocumentImpl(key, text == null ? null : text.getBytes(StandardCharsets.UTF_8), false);
    }

    @Override
    public String getKey() {
        return key;
    }

    public boolean isBinary() {
        return binary;
    }

    /**
     * Marks the content as being in the binary format; text content is converted.
     */
    public void setBinary() {
        if (!binary && content != null && !JsonTree.isBinary(content)) {
            content = JsonTree.encode(JsonTree.parseText(new StringReader(new String(content, StandardCharsets.UTF_8))));
        }
        binary = true;
    }

    /**
     * The codec that would read the binary content; the content here is always read with the JSON
     * factory, so nothing is kept.
     */
    public void setCodec(DocumentCodec<?> codec) {
    }

    public byte[] getBinaryContentAsByteArray() {
        return binary ? content : null;
    }

    /**
     * The content in the binary format, whatever form it was given in.
     */
    byte[] getImage() {
        if (content == null) {
            return null;
        }
        if (JsonTree.isBinary(content)) {
            return content;
        }
        return JsonTree.encode(JsonTree.parseText(new StringReader(new String(content, StandardCharsets.UTF_8))));
    }

    /**
     * The content as a value tree; null without content.
     */
    OracleJsonValue getValue() {
        byte[] image = getImage();
        return image == null ? null : JsonTree.decode(ByteBuffer.wrap(image));
    }

    @Override
    public String getContentAsString() {
        if (content == null) {
            return null;
        }
        return JsonTree.isBinary(content) ? getValue().toString() : new String(content, StandardCharsets.UTF_8);
    }

    @Override
    public <T> T getContentAs(Class<T> type) throws OracleException {
        if (content == null) {
            return null;
        }
        if (type == String.class) {
            return type.cast(getContentAsString());
        }
        if (type == byte[].class) {
            return type.cast(content);
        }
        if (type == InputStream.class) {
            return type.cast(new ByteArrayInputStream(getContentAsString().getBytes(StandardCharsets.UTF_8)));
        }
        if (OracleJsonValue.class.isAssignableFrom(type)) {
            return type.cast(getValue());
        }
        if (JsonValue.class.isAssignableFrom(type)) {
            return type.cast(JsonTree.toJakarta(getValue()));
        }
        throw new OracleException("unsupported content type " + type.getName());
    }
}
