/*
 * Turns the single binds of a request into script runner Bind objects, keyed by upper-cased name
 * and kept in the order given; batch binds are skipped.
 */
package oracle.dbtools.restsql.util.binds;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.rest.script.model.bind.SQLBind;

/**
 * The single binds of a request as the script runner's bind variables, by upper-case name.
 */
public class CommonBindConverter {
    private final List<SQLBind> binds;

    public CommonBindConverter(final List<SQLBind> binds) {
        this.binds = binds;
    }

    public Map<String, Bind> convertToMap() {
        final Map<String, Bind> variables = new LinkedHashMap<>();
        for (final SQLBind bind : binds) {
            if (bind.getBindProcess() == SQLBind.BindProcess.SINGLE) {
                final String name = bind.getName().toUpperCase(Locale.ROOT);
                // The access name must match a Bind.Mode constant, or valueOf throws
                // IllegalArgumentException. Two binds whose names differ only in case share one
                // key, and the later one replaces the earlier.
                variables.put(name, new Bind(name, bind.getDataType(), bind.getValue(),
                        Bind.Mode.valueOf(bind.getAccess().name())));
            }
        }
        return variables;
    }
}
