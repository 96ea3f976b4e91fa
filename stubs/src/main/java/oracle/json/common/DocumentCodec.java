/*
 * Stand-in for the document store library's document codec (see Configuration): one document
 * held as an object, a binary image and/or JSON text, each form made from another on demand.
 */
package oracle.json.common;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import jakarta.json.JsonException;

/**
 * Converts one document between its object form T, its binary image and its JSON text. A new
 * key (newKey) or the removal of the key (removeKey) is applied by the next conversion.
 */
public abstract class DocumentCodec<T> {

    protected JsonFactoryProvider factoryProvider;

    protected Object doc;
    protected byte[] image;
    protected String jsonText;
    protected byte[] jsonUnicode;

    /**
     * The path of the key field in the document.
     */
    protected String[] keySteps;
    protected String newKey;
    protected boolean keyIsId;
    protected boolean removeKey;

    private ByteArrayOutputStream baos;

    protected DocumentCodec(JsonFactoryProvider factoryProvider) {
        this.factoryProvider = factoryProvider;
    }

    public void reset() {
        doc = null;
        image = null;
        jsonText = null;
        jsonUnicode = null;
        rekeyingClear();
    }

    public void loadDocument(T document) {
        reset();
        doc = document;
    }

    public void loadImage(byte[] docImage) {
        reset();
        image = docImage;
    }

    public abstract T getDocument();

    public abstract byte[] getImage();

    /**
     * The document in another form: its text (String), its image (byte[]).
     */
    public Object getDocument(Class<?> type) throws JsonException {
        if (String.class.equals(type)) {
            return getString();
        }
        if (byte[].class.equals(type)) {
            return getImage();
        }
        throw makeException(Message.EX_UNSUPPORTED_DATA_TYPE, type.getName());
    }

    public String getString() {
        if (jsonText == null && jsonUnicode != null) {
            jsonText = new String(jsonUnicode, StandardCharsets.UTF_8);
        }
        return jsonText;
    }

    public byte[] getUnicode() {
        if (jsonUnicode == null && jsonText != null) {
            jsonUnicode = jsonText.getBytes(StandardCharsets.UTF_8);
        }
        return jsonUnicode;
    }

    public void setNewKey(String key, boolean isId) {
        newKey = key;
        keyIsId = isId;
    }

    public void setRemoveKey(boolean removeKey) {
        this.removeKey = removeKey;
    }

    /**
     * Forgets the factory provider of the connection the codec served.
     */
    public void detachFactory() {
        factoryProvider = null;
    }

    /**
     * True while a key change is still to be applied.
     */
    protected boolean rekeyingCheck() {
        return newKey != null || removeKey;
    }

    protected void rekeyingClear() {
        newKey = null;
        removeKey = false;
    }

    /**
     * A buffer for the image, reused by the conversions of this codec.
     */
    protected ByteArrayOutputStream getBAOS() {
        if (baos == null) {
            baos = new ByteArrayOutputStream();
        }
        return baos;
    }

    /**
     * Whether a key given as text names the same number.
     */
    protected boolean checkNumericKey(String key, BigDecimal value) {
        try {
            return new BigDecimal(key).compareTo(value) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    protected JsonException makeException(Message msg, Object... params) {
        return new JsonException(msg.get(params));
    }
}
