/*
 * Stand-in for the SQL command-line tool's data-type library: the text form of a data value, which
 * may be SQL NULL.
 */
package oracle.dbtools.raptor.datatypes.util;

public final class StringValue {
    private final String text;

    public StringValue(String text) {
        this.text = text;
    }

    public boolean isNull() {
        return text == null;
    }

    @Override
    public String toString() {
        return text;
    }
}
