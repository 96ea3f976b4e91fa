/*
 * Stand-in for the SQL command-line tool's Id: the identifier of a command option, compared by
 * name ignoring case.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.Locale;

public final class Id {
    private final String name;

    public Id(String name) {
        this.name = name.toUpperCase(Locale.ROOT);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Id && ((Id) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
