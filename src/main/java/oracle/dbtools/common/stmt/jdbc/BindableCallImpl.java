/*
 * Runs a Statement as a call and hands back its OUT and INOUT values by parameter name. bind first
 * applies the values, then registers each non-IN bind position as an output when the prepared
 * statement is a CallableStatement. execute runs either the pending batch or a single call, then
 * reads those positions back into a map keyed by lower-cased name. batch and execute share the
 * batched flag, so values queued with batch are run by the next execute instead of a single call.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Maps;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statement.Parameter;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * A prepared call of a {@link Statement}: its OUT and INOUT parameters are registered when its
 * values are bound, and read back when it runs.
 */
final class BindableCallImpl extends BindableBase implements BindableCall {
    private final Log log;
    private final Maps maps;
    private final Statement statement;
    /**
     * Set by batch and cleared by execute; it decides whether execute runs the batch and whether
     * any OUT values are read.
     */
    private boolean batched;

    BindableCallImpl(final Log log, final PreparedStatement preparedStatement, final Statement stmt, final Maps maps) {
        super(preparedStatement, stmt);
        this.log = log;
        this.maps = maps;
        this.statement = stmt;
    }

    @Override
    public void bind(final Map<String, ?> values) throws SQLException {
        bindAll(values);
        if (preparedStatement() instanceof CallableStatement) {
            final CallableStatement call = (CallableStatement) preparedStatement();
            final List<Parameter> params = positionalParameters();
            for (int i = 0; i < params.size(); i++) {
                final Parameter param = params.get(i);
                // Registration goes by position, so a name bound twice, as in "begin :x := f(:x);
                // end;" with x INOUT, is registered at positions 1 and 2.
                if (param.access() != ParameterAccess.IN) {
                    call.registerOutParameter(i + 1, param.datatype() != null ? sqlType(param.datatype()) : sqlType(param.type(), null));
                }
            }
        }
    }

    @Override
    public void batch() throws SQLException {
        preparedStatement().addBatch();
        batched = true;
    }

    @Override
    public BindableCallResults execute() throws SQLException {
        final boolean wasBatched = batched;
        // Cleared before running, so the flag is reset even when the run throws.
        batched = false;
        if (wasBatched) {
            preparedStatement().executeBatch();
        } else {
            preparedStatement().execute();
        }
        final Map<String, Object> values = new LinkedHashMap<>();
        // After a batch no OUT values are read, and the results are empty.
        if (!wasBatched && preparedStatement() instanceof CallableStatement) {
            final CallableStatement call = (CallableStatement) preparedStatement();
            final List<Parameter> params = positionalParameters();
            for (int i = 0; i < params.size(); i++) {
                final Parameter param = params.get(i);
                if (param.access() != ParameterAccess.IN) {
                    // putIfAbsent keeps the value at the first position of a repeated name: in the
                    // example above, x takes the value at position 1.
                    values.putIfAbsent(key(param.name()), call.getObject(i + 1));
                }
            }
        }
        log.finest("Call results: " + values.keySet());
        @SuppressWarnings("unchecked")
        final ImmutableMap.Builder<String, Object> results = maps.builder();
        values.forEach(results::add);
        return new Results(results.build());
    }

    @Override
    public Statement statement() {
        return statement;
    }

    private static String key(final String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /**
     * The values of a run of the call.
     */
    private final class Results implements BindableCallResults {
        private final Map<String, Object> values;

        Results(final Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public Object get(final String name) {
            return values.get(key(name));
        }

        @Override
        public Object get(final String name, final Class<?> type) {
            final Object value = get(name);
            if (value == null || type == null || type.isInstance(value)) {
                return value;
            }
            if (value instanceof Clob && type == String.class) {
                final Clob clob = (Clob) value;
                try {
                    // Reads the whole CLOB from its first character; the length is narrowed to int
                    // for getSubString.
                    return clob.getSubString(1, (int) clob.length());
                } catch (final SQLException e) {
                    // get declares no SQLException, so a failed read surfaces unchecked.
                    throw new IllegalStateException(e);
                }
            }
            return PrimitiveTypes.valueOf(value, type);
        }

        @Override
        public BindableCall call() {
            return BindableCallImpl.this;
        }
    }
}
