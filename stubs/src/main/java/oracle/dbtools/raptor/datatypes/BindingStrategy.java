/*
 * Stand-in for the SQL command-line tool's data-type library: binds one data value to a statement,
 * by position (token ":3") or, on statements that take named binds, by name (token ":NAME"). IN
 * values are set as the type's JDBC value; OUT parameters of a call are registered with the
 * type's JDBC type code.
 */
package oracle.dbtools.raptor.datatypes;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.jdbc.OraclePreparedStatement;

public class BindingStrategy {
    private final DataBinding binding;
    private String token;

    public BindingStrategy(BindContext<?> context, DataBinding binding) {
        this.binding = binding;
        this.token = binding.getName();
    }

    public void setByPositionBindToken(String token) {
        this.token = token;
    }

    public void bind(PreparedStatement statement, DataValue value) throws SQLException {
        DataType type = binding.getDataType();
        BindingMode mode = binding.getMode() == null ? BindingMode.IN : binding.getMode().getEffectiveMode();
        int sqlType = type.getSqlDataType(ValueType.JDBC);
        String name = token.startsWith(":") ? token.substring(1) : token;
        Integer index = name.chars().allMatch(Character::isDigit) && !name.isEmpty() ? Integer.valueOf(name) : null;
        if (mode == BindingMode.IN || mode == BindingMode.IN_OUT) {
            Object jdbc = value == null ? null : value.getTypedValue(ValueType.JDBC);
            if (index == null && statement instanceof OraclePreparedStatement) {
                ((OraclePreparedStatement) statement).setObjectAtName(name, jdbc, sqlType);
            } else if (index == null) {
                throw new DataTypeException("Bind " + token + " has no position");
            } else if (jdbc == null) {
                statement.setNull(index, sqlType);
            } else {
                statement.setObject(index, jdbc, sqlType);
            }
        }
        if (mode != BindingMode.IN && statement instanceof CallableStatement) {
            if (index == null) {
                ((CallableStatement) statement).registerOutParameter(name, sqlType);
            } else {
                ((CallableStatement) statement).registerOutParameter(index, sqlType);
            }
        }
    }
}
