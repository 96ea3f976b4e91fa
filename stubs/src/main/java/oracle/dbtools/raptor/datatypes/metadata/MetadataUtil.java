/*
 * Stand-in for the SQL command-line tool's data-type library: reads the signatures of stored
 * programs from the database's catalog. The stand-in database (H2) has no packages; its routines
 * and their parameters are read from INFORMATION_SCHEMA.ROUTINES and PARAMETERS, each routine
 * being overload 1, 2, ... in the order of its specific names, and a function's result being
 * argument 0 with mode RETURN.
 */
package oracle.dbtools.raptor.datatypes.metadata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.raptor.datatypes.BindingMode;

public final class MetadataUtil {

    private MetadataUtil() {
    }

    public static Map<ProgMetadata.ProgIdentifier, ProgMetadata> getProgMetadata(Connection connection,
            String packageName, String schema, String name, Integer overload) throws SQLException {
        Map<ProgMetadata.ProgIdentifier, ProgMetadata> programs = new LinkedHashMap<>();
        // In this stub, a package name gives an empty map, since H2 has no packages; the library
        // itself reads packaged programs from the Oracle catalog.
        if (packageName != null || name == null) {
            return programs;
        }
        String owner = schema == null ? connection.getSchema() : schema.toUpperCase(Locale.ROOT);
        String routine = name.toUpperCase(Locale.ROOT);
        ProgMetadata program = new ProgMetadata();
        Map<String, Integer> overloads = new LinkedHashMap<>();
        try (PreparedStatement routines = connection.prepareStatement(
                "SELECT SPECIFIC_NAME, ROUTINE_TYPE, DATA_TYPE, NUMERIC_PRECISION, NUMERIC_SCALE"
                        + " FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_SCHEMA = ? AND ROUTINE_NAME = ?"
                        + " ORDER BY SPECIFIC_NAME")) {
            routines.setString(1, owner);
            routines.setString(2, routine);
            try (ResultSet rs = routines.executeQuery()) {
                while (rs.next()) {
                    int number = overloads.size() + 1;
                    overloads.put(rs.getString(1), number);
                    if ("FUNCTION".equalsIgnoreCase(rs.getString(2))) {
                        program.signature(number).add(new ArgMetadata(null, 0, BindingMode.RETURN, rs.getString(3),
                                integer(rs, 4), integer(rs, 5)));
                    } else {
                        program.signature(number);
                    }
                }
            }
        }
        if (overloads.isEmpty() || (overload != null && !overloads.containsValue(overload))) {
            return programs;
        }
        try (PreparedStatement parameters = connection.prepareStatement(
                "SELECT SPECIFIC_NAME, ORDINAL_POSITION, PARAMETER_MODE, PARAMETER_NAME, DATA_TYPE,"
                        + " NUMERIC_PRECISION, NUMERIC_SCALE FROM INFORMATION_SCHEMA.PARAMETERS"
                        + " WHERE SPECIFIC_SCHEMA = ? ORDER BY SPECIFIC_NAME, ORDINAL_POSITION")) {
            parameters.setString(1, owner);
            try (ResultSet rs = parameters.executeQuery()) {
                while (rs.next()) {
                    Integer number = overloads.get(rs.getString(1));
                    if (number != null) {
                        String mode = rs.getString(3);
                        program.signature(number).add(new ArgMetadata(rs.getString(4), rs.getInt(2),
                                "OUT".equalsIgnoreCase(mode) ? BindingMode.OUT
                                        : "INOUT".equalsIgnoreCase(mode) ? BindingMode.IN_OUT : BindingMode.IN,
                                rs.getString(5), integer(rs, 6), integer(rs, 7)));
                    }
                }
            }
        }
        programs.put(new ProgMetadata.ProgIdentifier(owner, null, routine), program);
        return programs;
    }

    private static Integer integer(ResultSet rs, int column) throws SQLException {
        int value = rs.getInt(column);
        return rs.wasNull() ? null : value;
    }
}
