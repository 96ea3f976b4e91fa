/*
 * Stand-in for the document store API (see OracleException).
 */
package oracle.soda;

/**
 * The collections of a schema.
 */
public interface OracleDatabase {

    OracleDatabaseAdmin admin();

    OracleDocument createDocumentFromString(String content) throws OracleException;

    OracleDocument createDocumentFromString(String key, String content) throws OracleException;

    /**
     * A document from a JSON value (OracleJsonValue, jakarta.json.JsonValue) or JSON text.
     */
    OracleDocument createDocumentFrom(Object content) throws OracleException;

    OracleDocument createDocumentFrom(String key, Object content) throws OracleException;
}
