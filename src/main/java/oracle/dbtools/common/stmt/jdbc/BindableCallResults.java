package oracle.dbtools.common.stmt.jdbc;

/**
 * The values a call gave back: its OUT and INOUT parameters.
 */
public interface BindableCallResults {
    /**
     * A value
     * @param name the parameter name, matched without regard to case
     * @return the value, null when there is none
     */
    Object get(String name);

    /**
     * A value, converted to a type
     * @param name the parameter name
     * @param type the type
     * @return the value, null when there is none
     */
    Object get(String name, Class<?> type);

    /**
     * The call that gave these values
     * @return the call
     */
    BindableCall call();
}
