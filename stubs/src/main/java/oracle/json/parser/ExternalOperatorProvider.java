/*
 * Stand-in for the document store library's hook for query operators it does not know (see
 * QueryException).
 */
package oracle.json.parser;

import java.util.List;

import oracle.sql.json.OracleJsonValue;

/**
 * Query operators supplied by the caller: the library hands their SQL/JSON condition to the
 * provider.
 */
public interface ExternalOperatorProvider {

    /**
     * An operator that stands where a field name would (like $expr).
     */
    boolean isNonFieldQueryOperator(String key, OracleJsonValue value);

    boolean isOperator(String key);

    /**
     * Appends the condition of the operator to a JSON path filter, adding the values it binds.
     */
    void generateJsonExists(String key, OracleJsonValue value, StringBuilder sb, List<BindValue> bindValues)
        throws QueryException;
}
