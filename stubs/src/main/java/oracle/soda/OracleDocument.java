/*
 * Stand-in for the document store API (see OracleException).
 */
package oracle.soda;

/**
 * A document: a key and a JSON content.
 */
public interface OracleDocument {

    String getKey();

    /**
     * The content as String, byte[], InputStream, jakarta.json.JsonObject/JsonValue or
     * oracle.sql.json.OracleJsonValue.
     */
    <T> T getContentAs(Class<T> type) throws OracleException;

    String getContentAsString() throws OracleException;
}
