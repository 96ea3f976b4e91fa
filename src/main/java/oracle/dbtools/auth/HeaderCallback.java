package oracle.dbtools.auth;

import javax.security.auth.callback.Callback;

/**
 * Callback that asks for the value of a request header.
 */
public class HeaderCallback implements Callback {
    private final String header;
    /**
     * The value stays null until a handler sets it, so null covers both a missing header and a
     * callback that was not handled.
     */
    private String value;

    /**
     * @param header the name of the header. Required.
     */
    public HeaderCallback(final String header) {
        this.header = header;
    }

    /**
     * @return the name of the header.
     */
    public String getHeader() {
        return header;
    }

    /**
     * @return the value of the header, or null when the request does not have it.
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value the value of the header, can be null.
     */
    public void setValue(final String value) {
        this.value = value;
    }
}
