package oracle.dbtools.common.functions;

import java.sql.SQLException;

/**
 * Something that gives a value that may not be valid or present.
 *
 * @param <T> the type of the value
 */
public interface HasValidity<T> {

    /**
     * @return why the value is not valid or not present, or null when it is valid
     */
    Throwable error();

    /**
     * @return whether the value is valid or present
     */
    Validity validity();

    /**
     * @return the value
     * @throws SQLException when the value cannot be had
     */
    T get() throws SQLException;
}
