package oracle.dbtools.common.uri;

import java.net.URI;

import oracle.dbtools.common.util.URIs;

/**
 * The text of a URI as a client sent it, which is checked only when it is turned into a
 * {@link URI}.
 */
public final class WebURI {

    /**
     * Kept exactly as received. Equality and hashing compare this raw text, so two spellings of
     * one URI are different keys.
     */
    private final String text;

    private WebURI(final String text) {
        this.text = text;
    }

    /**
     * @param text the text of the URI
     * @return the URI text
     */
    public static WebURI from(final String text) {
        return new WebURI(text);
    }

    /**
     * @return the URI
     * @throws URIs.IllegalURIException when the text is not a valid URI (an illegal character, a bad
     *                                  percent escape...)
     */
    public URI toURI() {
        // Parsed again on every call, so invalid text only fails here, not in from.
        return URIs.create(text);
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof WebURI && text.equals(((WebURI) obj).text);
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
