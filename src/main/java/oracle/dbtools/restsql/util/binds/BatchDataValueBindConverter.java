package oracle.dbtools.restsql.util.binds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.rest.script.model.bind.SQLBind;

/**
 * The values of the binds of a batch, row by row: a batch bind gives its value of the row, a
 * single bind the same value to every row. The batch has as many rows as its longest batch bind;
 * a shorter batch bind gives null to the rows past its end.
 */
public class BatchDataValueBindConverter {
    private final List<SQLBind> binds;

    /**
     * The list is kept as given. Later changes to it show up in the next conversion.
     */
    public BatchDataValueBindConverter(final List<SQLBind> binds) {
        this.binds = binds;
    }

    /**
     * @return one map of values by bind name for each row
     */
    public List<Map<String, DataValue>> convertToMaps() {
        // With no batch binds, rows is 0: the result is an empty list, and convertToMap gives an
        // empty list for each bind.
        final int rows = rows();
        final List<Map<String, DataValue>> maps = new ArrayList<>(rows);
        for (int row = 0; row < rows; row++) {
            final Map<String, DataValue> map = new LinkedHashMap<>();
            for (final SQLBind bind : binds) {
                // Binds with the same name overwrite each other, so the last one in the list wins
                // for that row.
                map.put(bind.getName(), values(bind, rows).get(row));
            }
            maps.add(map);
        }
        return maps;
    }

    /**
     * @return the values of every row by bind name
     */
    public Map<String, List<DataValue>> convertToMap() {
        final int rows = rows();
        final Map<String, List<DataValue>> map = new LinkedHashMap<>();
        for (final SQLBind bind : binds) {
            map.put(bind.getName(), values(bind, rows));
        }
        return map;
    }

    /**
     * Example: batch binds with 3 and 2 values and one single bind give 3 rows.
     */
    private int rows() {
        int rows = 0;
        for (final SQLBind bind : binds) {
            if (bind.getBindProcess() == SQLBind.BindProcess.BATCH) {
                rows = Math.max(rows, bind.getValues().size());
            }
        }
        return rows;
    }

    private static List<DataValue> values(final SQLBind bind, final int rows) {
        if (bind.getBindProcess() == SQLBind.BindProcess.BATCH) {
            if (bind.getValues().size() < rows) {
                final List<DataValue> values = new ArrayList<>(bind.getValues());
                // The filler is the bind type's own value for null, not a Java null. In the
                // example, the 2-value bind gets one such value for row 3.
                values.addAll(Collections.nCopies(rows - values.size(), bind.getDataType().getDataValue(null)));
                return values;
            }
            // A batch bind that already reaches the full length is returned as its own list.
            return bind.getValues();
        }
        // A single bind repeats its one value in every row. nCopies returns an immutable list.
        return Collections.nCopies(rows, bind.getValue());
    }
}
