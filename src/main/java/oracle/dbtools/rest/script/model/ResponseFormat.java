package oracle.dbtools.rest.script.model;

/**
 * The form of the response a script asks for.
 */
public final class ResponseFormat {
    /** A response that holds what each statement printed */
    public static final ResponseFormat DEFAULT = new ResponseFormat(true);

    private final boolean response;

    /**
     * False drops what the statements print from the response; DEFAULT passes true.
     */
    public ResponseFormat(final boolean response) {
        this.response = response;
    }

    /**
     * @return true when the output the statements print is part of the response, false when it
     *         is discarded
     */
    public boolean getResponse() {
        return response;
    }
}
