/*
 * Stand-in for the document store library's JSON factory holder (see Configuration).
 */
package oracle.json.common;

import oracle.sql.json.OracleJsonFactory;

/**
 * Gives the JSON factory that parses and writes documents.
 */
public class JsonFactoryProvider {

    private final OracleJsonFactory factory = new OracleJsonFactory();

    public JsonFactoryProvider() {
    }

    public OracleJsonFactory getJsonFactory() {
        return factory;
    }
}
