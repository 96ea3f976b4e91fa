/*
 * Stand-in for the SQL command-line tool's data-type library: one signature (overload) of a stored
 * procedure or function: its arguments by position (0 is a function's return value).
 */
package oracle.dbtools.raptor.datatypes.metadata;

import java.util.SortedMap;
import java.util.TreeMap;

public final class SigMetadata {
    private final SortedMap<Integer, ArgMetadata> arguments = new TreeMap<>();

    void add(ArgMetadata argument) {
        arguments.put(argument.getPosition(), argument);
    }

    /** The lowest argument position, or null when there are no arguments. */
    public Integer getMinArgPosition() {
        return arguments.isEmpty() ? null : arguments.firstKey();
    }

    public Integer getMaxArgPosition() {
        return arguments.isEmpty() ? null : arguments.lastKey();
    }

    public ArgMetadata getArgument(int position) {
        return arguments.get(position);
    }
}
