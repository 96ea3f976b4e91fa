/*
 * Stand-in for the SQL command-line tool's data-type library: a value with a name (null when the
 * value has none, e.g. a function's return value).
 */
package oracle.dbtools.raptor.datatypes;

public final class NamedValue<T> {
    private final String name;
    private final T value;

    public NamedValue(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }
}
