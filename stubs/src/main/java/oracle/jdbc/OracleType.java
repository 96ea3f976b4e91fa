/*
 * Stand-in for the Oracle JDBC driver's OracleType: the database types as java.sql.SQLType values,
 * with the type codes of OracleTypes.
 */
package oracle.jdbc;

import java.sql.SQLType;
import java.sql.Types;

/**
 * The driver's enum also has DATE, TIMESTAMP and more, absent here.
 */
public enum OracleType implements SQLType {
    VARCHAR2(Types.VARCHAR),
    CHAR(Types.CHAR),
    NUMBER(Types.NUMERIC),
    BINARY_DOUBLE(OracleTypes.BINARY_DOUBLE),
    RAW(Types.VARBINARY),
    BLOB(Types.BLOB),
    CLOB(Types.CLOB),
    BOOLEAN(Types.BOOLEAN),
    TIMESTAMP_WITH_TIME_ZONE(OracleTypes.TIMESTAMPTZ),
    JSON(OracleTypes.JSON),
    VECTOR(OracleTypes.VECTOR),
    VECTOR_INT8(OracleTypes.VECTOR_INT8),
    VECTOR_FLOAT32(OracleTypes.VECTOR_FLOAT32),
    VECTOR_FLOAT64(OracleTypes.VECTOR_FLOAT64),
    VECTOR_BINARY(OracleTypes.VECTOR_BINARY);

    private final int code;

    OracleType(int code) {
        this.code = code;
    }

    @Override
    public String getName() {
        return name().replace('_', ' ');
    }

    @Override
    public String getVendor() {
        return "oracle.jdbc";
    }

    @Override
    public Integer getVendorTypeNumber() {
        return code;
    }
}
