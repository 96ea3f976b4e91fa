/*
 * Stand-in for the database driver's JSON object (see OracleJsonValue).
 */
package oracle.sql.json;

import java.util.Map;

/**
 * A JSON object; the entries keep their insertion order.
 */
public interface OracleJsonObject extends OracleJsonValue, Map<String, OracleJsonValue> {

    String getString(String key);

    String getString(String key, String defaultValue);

    int getInt(String key);

    int getInt(String key, int defaultValue);

    long getLong(String key);

    boolean getBoolean(String key, boolean defaultValue);

    OracleJsonObject getObject(String key);

    OracleJsonArray getArray(String key);

    boolean isNull(String key);

    OracleJsonValue put(String key, String value);

    OracleJsonValue put(String key, int value);

    OracleJsonValue put(String key, long value);

    OracleJsonValue put(String key, boolean value);
}
