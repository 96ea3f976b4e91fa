package oracle.dbtools.restsql.util.binds;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.rest.script.model.bind.SQLBind;

/**
 * The values of single binds by bind name, as statements bind them.
 */
public class DataValueBindConverter {
    private final List<SQLBind> binds;

    public DataValueBindConverter(final List<SQLBind> binds) {
        this.binds = binds;
    }

    /**
     * @return the value of each single bind by its name; batch binds are left out
     */
    public Map<String, Object> convertToMap() {
        final Map<String, Object> values = new LinkedHashMap<>();
        // Names are kept as given, not uppercased as in CommonBindConverter. A repeated name keeps
        // the later value.
        for (final SQLBind bind : binds) {
            if (bind.getBindProcess() == SQLBind.BindProcess.SINGLE) {
                values.put(bind.getName(), bind.getValue());
            }
        }
        return values;
    }
}
