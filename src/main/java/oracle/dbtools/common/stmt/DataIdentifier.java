package oracle.dbtools.common.stmt;

import oracle.dbtools.raptor.datatypes.DataType;

/**
 * Something that holds data of a type: a column, a parameter.
 */
public interface DataIdentifier {
    /**
     * Builds a {@link DataIdentifier}; its type is either a plain Java type or a database data type.
     */
    interface Builder {
        /**
         * Sets the type as a database data type. The overload below takes a plain Java class
         * instead.
         */
        Builder type(DataType datatype);

        Builder type(Class<?> type);
    }
}
