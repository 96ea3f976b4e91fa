package oracle.dbtools.restsql.response;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;

// Prefixes string cell values with an apostrophe for CSV exports when, after any leading
// ASCII space, tab, CR or LF, they start with =, +, - or @.
final class SpreadsheetSafeCSVResultSets {

    // Wraps the result set in a dynamic proxy that escapes values returned by the cell value accessors.
    static ResultSet wrap(ResultSet resultSet) {
        // Only the ResultSet interface is proxied, so the proxy cannot be cast to any
        // driver-specific ResultSet subtype.
        return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class[] { ResultSet.class }, new SpreadsheetSafeResultSetHandler(resultSet));
    }

    /**
     * Null and empty values come back unchanged; a triggering value gains one leading apostrophe,
     * so " =1" becomes "' =1" with its whitespace kept.
     */
    static String spreadsheetSafeValue(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        if (startsWithFormulaTrigger(value)) {
            return "'" + value;
        }
        return value;
    }

    private static boolean startsWithFormulaTrigger(String value) {
        // skip leading whitespace before looking at the first significant character
        int index = 0;
        // Only ASCII space, tab, CR and LF are skipped; any other whitespace counts as the first
        // significant character.
        while (index < value.length() && isFormulaPrefixWhitespace(value.charAt(index))) {
            index++;
        }
        // pure whitespace is literal text, so leave it as is
        if (index == value.length()) {
            return false;
        }
        char firstNonWhitespace = value.charAt(index);
        return firstNonWhitespace == '=' || firstNonWhitespace == '+' || firstNonWhitespace == '-' || firstNonWhitespace == '@';
    }

    private static boolean isFormulaPrefixWhitespace(char character) {
        return character == ' '
                || character == '\t'
                || character == '\r'
                || character == '\n';
    }

    private SpreadsheetSafeCSVResultSets() {
    }

    private static class SpreadsheetSafeResultSetHandler implements InvocationHandler {

        private final ResultSet resultSet;

        SpreadsheetSafeResultSetHandler(ResultSet resultSet) {
            this.resultSet = resultSet;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                // Every ResultSet call is forwarded, so cursor moves, metadata and close still act
                // on the wrapped set.
                Object value = method.invoke(resultSet, args);
                // Only String results of the value accessors are escaped; getObject returning a
                // number or date passes through untouched.
                if (value instanceof String && isCellValueAccessor(method)) {
                    return spreadsheetSafeValue((String) value);
                }
                return value;
            } catch (InvocationTargetException exception) {
                // Unwrapping rethrows the original SQLException rather than the reflection
                // wrapper.
                throw exception.getCause();
            }
        }

        private boolean isCellValueAccessor(Method method) {
            String methodName = method.getName();
            // Matching is by name only, so every overload of these accessors, by index or by
            // label, is escaped.
            return "getString".equals(methodName)
                    || "getNString".equals(methodName)
                    || "getObject".equals(methodName);
        }
    }
}
