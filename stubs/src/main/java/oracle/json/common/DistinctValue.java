/*
 * Stand-in for the document store library (see Configuration): one distinct value.
 */
package oracle.json.common;

import oracle.sql.json.OracleJsonValue;

public class DistinctValue {

    private final OracleJsonValue value;

    public DistinctValue(OracleJsonValue value) {
        this.value = value;
    }

    public OracleJsonValue getValue() {
        return value;
    }
}
