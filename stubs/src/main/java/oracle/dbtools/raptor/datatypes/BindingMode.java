/*
 * Stand-in for the SQL command-line tool's data-type library: the direction of a bind; a function
 * RETURN value binds as OUT.
 */
package oracle.dbtools.raptor.datatypes;

public enum BindingMode {
    IN, OUT, IN_OUT, RETURN;

    public BindingMode getEffectiveMode() {
        return this == RETURN ? OUT : this;
    }
}
