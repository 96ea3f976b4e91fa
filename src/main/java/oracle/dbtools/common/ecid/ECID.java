package oracle.dbtools.common.ecid;

import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.common.identifiers.RequestIdentifier;

/**
 * An execution context identifier: the identifier of a request, kept in its logs and passed to
 * the database with its work, so that the two can be matched.
 */
public final class ECID implements RequestIdentifier {

    private final String text;

    private ECID(final String text) {
        this.text = text;
    }

    /**
     * @return a new random identifier
     */
    public static ECID random() {
        return new ECID(SecureEntropy.getInstance().randomIdentifier());
    }

    /**
     * @param text the text of an identifier, e.g. one a client sent with its request
     * @return the identifier
     */
    public static ECID of(final CharSequence text) {
        // The text is kept as given, with no check of its form. Copying it to a String means later
        // changes to a mutable sequence have no effect.
        return new ECID(text.toString());
    }

    @Override
    public int length() {
        return text.length();
    }

    @Override
    public char charAt(final int index) {
        return text.charAt(index);
    }

    @Override
    public CharSequence subSequence(final int start, final int end) {
        return text.subSequence(start, end);
    }

    @Override
    public boolean equals(final Object obj) {
        // Compares the text exactly, case included. A plain string with the same text is not
        // equal.
        return obj instanceof ECID && text.equals(((ECID) obj).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
