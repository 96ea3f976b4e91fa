/*
 * Classifies a value taken from a JDBC row into one of these constants by testing its runtime type
 * in a fixed order. The first test that matches decides the result, so an object fitting two tests
 * gets the earlier constant. XML is detected by matching the class name oracle.xdb.XMLType while
 * walking the value's class hierarchy, so that class is never referenced directly.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.io.Reader;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLXML;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import oracle.jdbc.OracleBfile;
import oracle.sql.VECTOR;

public enum DataType {
    BOOLEAN,
    NULL,
    NUMBER,
    READER,
    /**
     * Nested cursor type
     */
    RESULT_SET,
    /**
     * Character or text type
     */
    TEXT,
    TIMESTAMP,
    ROWID,
    BYTE_ARRAY,
    XML,
    BFILE,
    VECTOR,
    /**
     * Fallback for any non-null value that no check recognises, for example an InputStream, which
     * is neither a Reader nor a byte array.
     */
    UNSUPPORTED;

    /**
     * Identifies the data type.
     *
     * @param item The object
     * @return The data type
     */
    public static DataType datatype(Object item) {
        if (item == null) {
            return NULL;
        } else if (item instanceof CharSequence) {
            return TEXT;
        } else if (item instanceof Number) {
            return NUMBER;
        } else if (item instanceof java.sql.Timestamp || oracle.sql.TIMESTAMP.class.isInstance(item) || oracle.sql.TIMESTAMPTZ.class.isInstance(item) || oracle.sql.TIMESTAMPLTZ.class.isInstance(item) || java.sql.Date.class.isInstance(item)) {
            return TIMESTAMP;
        } else if (item instanceof ResultSet) {
            return RESULT_SET;
        } else if (item instanceof Reader) {
            return READER;
        } else if (item instanceof Boolean) {
            return BOOLEAN;
        } else if (item instanceof RowId) {
            return ROWID;
        } else if (item instanceof byte[]) {
            return BYTE_ARRAY;
        } else if (isOracleXMLType(item) || (item instanceof SQLXML && java.lang.reflect.Proxy.isProxyClass(item.getClass()))) {
            return DataType.XML;
        } else if(item instanceof OracleBfile) {
            return DataType.BFILE;
        } else if (item instanceof VECTOR) {
            return DataType.VECTOR;
        }
        return DataType.UNSUPPORTED;
    }

    private static boolean isOracleXMLType(Object item) {
        // Each call gets a fresh identity-based set of visited classes, so an interface reachable
        // along several paths is searched once.
        return item != null && isAssignableTo(item.getClass(), "oracle.xdb.XMLType", Collections.newSetFromMap(new IdentityHashMap<Class<?>, Boolean>()));
    }

    private static boolean isAssignableTo(Class<?> clazz, String targetTypeName, Set<Class<?>> seen) {
        // A null class ends a branch; it is reached above Object or as an interface's superclass.
        // A class already in seen was searched on another path and adds nothing.
        if (clazz == null || !seen.add(clazz)) {
            return false;
        }
        if (targetTypeName.equals(clazz.getName())) {
            return true;
        }
        // Interfaces are searched depth first before the superclass. For example, a subclass of
        // XMLType matches when the walk reaches its superclass.
        for (Class<?> iface : clazz.getInterfaces()) {
            if (isAssignableTo(iface, targetTypeName, seen)) {
                return true;
            }
        }
        return isAssignableTo(clazz.getSuperclass(), targetTypeName, seen);
    }

}
