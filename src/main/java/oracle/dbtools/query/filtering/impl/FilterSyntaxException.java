package oracle.dbtools.query.filtering.impl;

/**
 * A filter ({@code q} query parameter or the filters of a vector search) is not valid. The cause
 * tells what is wrong with it.
 */
public class FilterSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * @param cause what is wrong with the filter
     */
    public FilterSyntaxException(final Throwable cause) {
        // The message is the cause's message. The cause must not be null.
        super(cause.getMessage(), cause);
    }

    /**
     * @param message what is wrong with the filter
     */
    public FilterSyntaxException(final String message) {
        // The text is wrapped in an IllegalArgumentException so that every instance has a cause
        // carrying it.
        this(new IllegalArgumentException(message));
    }
}
