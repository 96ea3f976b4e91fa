package oracle.dbtools.rest.resource.generator.object;

import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata.Column;

/**
 * SQL text of the names of the objects and columns of REST enabled objects.
 */
public final class ObjectGenericStatements {
    private ObjectGenericStatements() {
    }

    /**
     * @param column a column
     * @return its name as a quoted identifier
     */
    public static String id(final Column column) {
        return quoted(column.name());
    }

    /**
     * @param name a name
     * @return the name as a quoted identifier
     */
    public static String quoted(final String name) {
        // Doubling each embedded quote keeps the name one identifier: a"b becomes "a""b". Quoting
        // also makes the name match its case exactly.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
