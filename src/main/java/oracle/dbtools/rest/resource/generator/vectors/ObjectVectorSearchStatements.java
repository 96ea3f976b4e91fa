/*
 * Builds the SQL text pieces for a vector similarity search over a tabular object. These are the
 * select list, a VECTOR_DISTANCE expression aliased vectorSearchDistance, and the choice of which
 * VECTOR column to measure. All methods are static and take their options from
 * VectorSearchParameters; the distance expression refers to the TARGET_VECTOR bind that the
 * parameters builder records. Invalid client input is reported as a BadRequestException carrying a
 * VectorSearchMessages key.
 */
package oracle.dbtools.rest.resource.generator.vectors;

import static oracle.dbtools.rest.resource.generator.object.ObjectGenericStatements.id;
import static oracle.dbtools.rest.resource.generator.object.ObjectGenericStatements.quoted;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.rest.resource.generator.object.ObjectGenericStatements;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata.Column;
import oracle.dbtools.rest.vectors.VectorSearchMessages;

public class ObjectVectorSearchStatements {
    /**
     * A column counts as a vector only when its base data type string equals VECTOR exactly; a
     * column with no data type never does.
     */
    public static boolean isVectorField(JDBCTabularGeneratorMetadata.Column field) {
        return field.datatype() != null && field.datatype().getBaseDataTypeString().equals("VECTOR");
    }

    /**
     * When the client named columns, each is checked against the aliasing map and quoted in upper
     * case; for example, ["name"] yields the quoted NAME if that key exists. Otherwise every field
     * is listed through id, with VECTOR columns dropped unless includeVectors is set. Items are
     * joined with a comma and a space.
     */
    public static String generateVectorSearchFieldsString(Set<Column> fields, Map<String, String> aliasing, VectorSearchParameters parameters) {
        if (!NullOrEmpty.nullOrEmpty(parameters.getColumns())) {
            return parameters.getColumns().stream().map(field -> quoted(validateColumnName(field, aliasing))).collect(Collectors.joining(", "));
        }

        return fields.stream()
            .filter(parameters.getIncludeVectors() ? field -> true : field -> !isVectorField(field))
            .map(field -> id(field))
            .collect(Collectors.joining(", "));
    }

    /**
     * For a chosen column EMB and no metric, the result is VECTOR_DISTANCE(EMB, :TARGET_VECTOR) AS
     * "vectorSearchDistance"; a metric is inserted as a third argument in its string form. The
     * whole column text, quotes included, is upper-cased.
     */
    public static String generateVectorDistanceStatement(Set<Column> fields, VectorSearchParameters parameters) {
        StringBuilder vectorDistanceStatement = new StringBuilder();
        vectorDistanceStatement.append("VECTOR_DISTANCE(");

        String vectorColumn = getVectorColumn(fields, parameters).toUpperCase();
        vectorDistanceStatement.append(vectorColumn + ", :TARGET_VECTOR");
        vectorDistanceStatement.append(parameters.getDistanceMetric() != null ? ", " + parameters.getDistanceMetric() + ") " : ") ");
        vectorDistanceStatement.append("AS \"vectorSearchDistance\"");
        return vectorDistanceStatement.toString();
    }

    // we return vectorColumn quoted if (from client) parameters vectorColumn isn't null.
    public static String getVectorColumn(Set<Column> fields, VectorSearchParameters parameters) {
        // The order of this set is unspecified, which matters only when several candidates exist
        // and none is named, and that case is rejected below.
        Set<Column> vectorColumns = fields.stream().filter(field -> isVectorField(field)).collect(Collectors.toSet());

        if (vectorColumns.isEmpty()) {
            throw new BadRequestException(
                Reason.reason("Error",
                    new TranslatableMessage(VectorSearchMessages.class, "MISSING_VECTOR_COLUMNS", "")
            ));
        } else if (vectorColumns.size() > 1 && parameters.getVectorColumn() == null) {
            throw new BadRequestException(
                Reason.reason("Error",
                    new TranslatableMessage(VectorSearchMessages.class, "VECTOR_COLUMN_NOT_PROVIDED", "")
            ));
        }

        // The requested name is matched case-insensitively against VECTOR columns only, so naming
        // a non-vector column fails with the sorted list of vector column names.
        if (parameters.getVectorColumn() != null) {
            return vectorColumns.stream()
                .map(Column::name)
                .filter(column -> column.equalsIgnoreCase(parameters.getVectorColumn()))
                .findFirst()
                .map(ObjectGenericStatements::quoted)
                .orElseThrow(() -> invalidColumnName(vectorColumns));
        }

        // Reached only with exactly one candidate and no requested name.
        return id(vectorColumns.iterator().next());
    }

    /**
     * The TreeSet sorts the names so the error lists them alphabetically.
     */
    private static BadRequestException invalidColumnName(Set<Column> vectorColumns) {
        return new BadRequestException(
            Reason.reason("Error",
                new TranslatableMessage(VectorSearchMessages.class, "INVALID_COLUMN_NAME", "", vectorColumns.stream().map(c -> c.name()).collect(Collectors.toCollection(TreeSet::new))
        )));
    }

    /**
     * Accepts a name only if its upper-cased form is a key of the mappings and returns that
     * upper-cased form; the error lists every mapping key.
     */
    private static String validateColumnName(String columnName, Map<String, String> mappings) {
        if (mappings.get(columnName.toUpperCase()) != null)
            return columnName.toUpperCase();

        throw new BadRequestException(
            Reason.reason("Error",
            new TranslatableMessage(VectorSearchMessages.class, "INVALID_COLUMN_NAME", "", mappings.keySet()
        )));
    }
}
