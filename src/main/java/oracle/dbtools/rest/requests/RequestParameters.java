package oracle.dbtools.rest.requests;

/**
 * Makes the parsers that turn requests into statement parameters.
 */
public interface RequestParameters {
    /**
     * @return a builder of a parser
     */
    RequestParametersParser.Builder requestParser();
}
