package oracle.dbtools.rest.resource.jdbc.writer;

import java.sql.SQLException;

/**
 * Writes the values of the items of JSON payloads that it supports.
 */
public interface JSONItemWriterPlugin {
    /**
     * @param value a value
     * @return true when this plugin writes the value
     */
    boolean isSupportedValue(Object value);

    /**
     * Write a value this plugin supports
     * @param value the value
     * @throws SQLException if the value cannot be read from the database
     */
    void writeValue(Object value) throws SQLException;

    /**
     * @param value a value
     * @return true when the value can be part of a hyperlink
     */
    boolean isSupportedHyperlinkValue(Object value);

    /**
     * @param value a value for which {@link #isSupportedHyperlinkValue(Object)} is true
     * @return its text in a hyperlink
     */
    String getHyperlinkValue(Object value);
}
