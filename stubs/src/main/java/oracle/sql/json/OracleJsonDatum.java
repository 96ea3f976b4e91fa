/*
 * Stand-in for the database driver's JSON column value (see OracleJsonValue): the bytes of a
 * value in the binary JSON format.
 */
package oracle.sql.json;

import oracle.sql.Datum;

public class OracleJsonDatum extends Datum {

    public OracleJsonDatum(byte[] bytes) {
        super(bytes);
    }
}
