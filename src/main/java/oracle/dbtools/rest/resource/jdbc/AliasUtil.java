package oracle.dbtools.rest.resource.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.aliasing.AliasingGenerator;

/**
 * The aliases under which the columns of a result set appear in JSON payloads.
 */
final class AliasUtil {
    private AliasUtil() {
    }

    /**
     * @param metadata the result set's metadata
     * @param columnAliasing the aliases of all the columns, by column name
     * @param ignore the columns left out of the payload
     * @return the alias of each column, by column index less one; null for an ignored column
     * @throws SQLException if the metadata cannot be read
     */
    static String[] computeJsonAliases(final ResultSetMetaData metadata, final Map<String, String> columnAliasing,
            final Set<String> ignore) throws SQLException {
        // The array is indexed from 0 and JDBC columns from 1, hence column - 1.
        final String[] aliases = new String[metadata.getColumnCount()];
        for (int column = 1; column <= aliases.length; column++) {
            // Both the ignore set and the aliasing keys are matched against this column name
            // exactly, case included.
            final String name = metadata.getColumnName(column);
            aliases[column - 1] = ignore.contains(name) ? null : AliasingGenerator.getAlias(columnAliasing, name);
        }
        return aliases;
    }
}
