package oracle.dbtools.json.marshal;

import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * Builds a value from the tokens of a JSON text, fed one at a time.
 */
public interface JSONUnmarshalEventHandler {

    /**
     * What the handler made of a token.
     */
    enum Acceptance {
        /** The token was taken; more are needed */
        ACCEPTED,
        /** The token completed a value, which {@link JSONUnmarshalEventHandler#getResult()} gives */
        PRODUCED,
        /** The token is not one the handler takes */
        REJECTED,
        /** The handler takes no further token */
        FINISHED
    }

    /**
     * @param event the next token
     * @return what the handler made of it
     */
    Acceptance accept(JSONToken event);

    /**
     * Drop any value under construction.
     */
    void abort();

    /**
     * @return the last value produced, or null
     */
    Object getResult();
}
