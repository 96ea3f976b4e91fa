package oracle.dbtools.common.stmt;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.stmt.Statement.Parameter;
import oracle.dbtools.raptor.datatypes.BindContext;

/**
 * Binds the values of a statement's parameters, by name, to the positions of its binds.
 */
public abstract class StatementBinder {
    protected final Statement stmt;

    protected StatementBinder(final Statement stmt) {
        this.stmt = stmt;
    }

    /**
     * Bind the values of the parameters: each bind of the text gets the value of its parameter
     * (null when the values hold none), bound through its data type when it declares one
     * @param values the values by parameter name; names are matched without regard to case
     * @throws SQLException if a value cannot be bound
     */
    protected void bindAll(final Map<String, ?> values) throws SQLException {
        // One entry per bind, so a name bound twice gets the same value at both positions.
        final List<String> names = stmt.bindNames();
        for (int i = 0; i < names.size(); i++) {
            final Parameter param = stmt.parameter(names.get(i));
            final Object value = value(values, param.name());
            if (param.datatype() != null) {
                // JDBC positions are 1-based, so bind i of the list goes to position i + 1.
                bind(bindContext(), i + 1, param, value);
            } else {
                bind(i + 1, param, value);
            }
        }
    }

    /**
     * The parameter of each bind of the text, in order
     * @return the parameters, the first one at index 0 for position 1
     */
    protected List<Parameter> positionalParameters() {
        final List<Parameter> params = new ArrayList<>();
        for (final String name : stmt.bindNames()) {
            params.add(stmt.parameter(name));
        }
        return params;
    }

    /**
     * Bind a value by its parameter's Java type
     * @param index the 1-based position
     * @param param the parameter
     * @param value the value
     * @throws SQLException if the value cannot be bound
     */
    protected abstract void bind(int index, Parameter param, Object value) throws SQLException;

    /**
     * Bind a value by its parameter's data type
     * @param bindContext the binding context of the statement
     * @param index the 1-based position
     * @param param the parameter
     * @param value the value
     * @throws SQLException if the value cannot be bound
     */
    @SuppressWarnings("rawtypes")
    protected abstract void bind(BindContext bindContext, int index, Parameter param, Object value) throws SQLException;

    protected abstract BindContext<? extends PreparedStatement> bindContext();

    protected abstract Class<? extends PreparedStatement> preparedStatementClass();

    private static Object value(final Map<String, ?> values, final String name) {
        // A null map binds every parameter as null.
        if (values == null) {
            return null;
        }
        // An exact key match wins; otherwise the first entry matching without regard to case is
        // used, so with both "ID" and "id" absent-exact the map's iteration order decides.
        if (values.containsKey(name)) {
            return values.get(name);
        }
        final String key = Statement.key(name);
        for (final Map.Entry<String, ?> e : values.entrySet()) {
            if (Statement.key(e.getKey()).equals(key)) {
                return e.getValue();
            }
        }
        return null;
    }
}
