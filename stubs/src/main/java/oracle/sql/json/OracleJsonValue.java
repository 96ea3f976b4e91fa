/*
 * Stand-in for the database driver's JSON value model (no driver is used here): a JSON value
 * tree with the extra scalar types of the database's binary JSON (binary, id, timestamps,
 * vectors). Written from the calls of part 019.
 */
package oracle.sql.json;

import oracle.jdbc.driver.json.tree.JsonTree;

/**
 * A JSON value.
 */
public interface OracleJsonValue {

    /**
     * The kinds of value.
     */
    enum OracleJsonType {
        NULL, TRUE, FALSE, STRING, DECIMAL, DOUBLE, FLOAT, BINARY, OBJECT, ARRAY,
        DATE, TIMESTAMP, TIMESTAMPTZ, INTERVALDS, INTERVALYM, VECTOR
    }

    OracleJsonValue NULL = JsonTree.scalar(OracleJsonType.NULL);
    OracleJsonValue TRUE = JsonTree.scalar(OracleJsonType.TRUE);
    OracleJsonValue FALSE = JsonTree.scalar(OracleJsonType.FALSE);

    OracleJsonType getOracleJsonType();

    default OracleJsonObject asJsonObject() {
        return (OracleJsonObject) this;
    }

    default OracleJsonArray asJsonArray() {
        return (OracleJsonArray) this;
    }

    default OracleJsonString asJsonString() {
        return (OracleJsonString) this;
    }

    default OracleJsonNumber asJsonNumber() {
        return (OracleJsonNumber) this;
    }

    default OracleJsonDecimal asJsonDecimal() {
        return (OracleJsonDecimal) this;
    }

    default OracleJsonBinary asJsonBinary() {
        return (OracleJsonBinary) this;
    }

    /**
     * This value as another JSON API's value: jakarta.json.JsonValue (or one of its subtypes).
     */
    default <T> T wrap(Class<T> type) {
        return type.cast(JsonTree.toJakarta(this));
    }
}
