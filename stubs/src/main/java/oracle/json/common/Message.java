/*
 * Stand-in for the document store library's messages (see Configuration): numbered texts read
 * from a resource bundle.
 */
package oracle.json.common;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * A message, named by its number; its text is the bundle entry of that number, a MessageFormat
 * pattern.
 */
public class Message {

    public static final Message EX_DOCUMENT_NOT_OBJECT = new Message(1001);
    public static final Message EX_OPER_NOT_ALLOWED = new Message(1002);
    public static final Message EX_UNSUPPORTED_DATA_TYPE = new Message(1003);

    private static final String BUNDLE = "oracle.json.common.Messages";

    private final int key;

    protected Message(final int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    public String get(final Object... params) {
        String pattern = getBundle().getString(Integer.toString(key));
        return params == null || params.length == 0 ? pattern : MessageFormat.format(pattern, params);
    }

    protected ResourceBundle getBundle() {
        return ResourceBundle.getBundle(BUNDLE);
    }

    protected String getPrefix() {
        return "SODA";
    }

    protected String getExpectedPrefix() {
        return null;
    }
}
