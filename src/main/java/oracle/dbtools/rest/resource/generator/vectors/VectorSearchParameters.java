/*
 * Holds the options of one vector search request together with the bind names and bind values its
 * SQL needs. The options are the target vector, distance metric, selected columns, vector column,
 * whether vectors are returned, filter clause, row limit and sort direction. Instances come only
 * from the nested Builder, usually filled by from(JSONObject), which checks each JSON property's
 * type and reports problems as BadRequestException. The builder shares its bind name set and bind
 * value map with the ClauseBuilder when turning filters into a where clause. build() hands these
 * same two objects to the new instance. Defaults are a limit of 10, ascending order and vectors
 * excluded.
 */
package oracle.dbtools.rest.resource.generator.vectors;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.json.objects.JSONArray;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.query.filtering.ClauseBuilder;
import oracle.dbtools.query.filtering.impl.FilterSyntaxException;
import oracle.dbtools.rest.vectors.VectorSearchMessages;

public class VectorSearchParameters {
    private final boolean ascending;
    private final List<String> columns;
    private final DistanceMetric distanceMetric;
    private final boolean includeVectors;
    private final int limit;
    private final String vector;
    private final String vectorColumn;
    private final String whereClause;
    /**
     * Maps bind name to value: from() stores the vector text under TARGET_VECTOR and the limit
     * under LIMIT, and the filter clause builder may add more.
     */
    private final HashMap<String, Object> bindMap; 
    /**
     * Bind names recorded alongside bindMap by the builder and the clause builder.
     */
    private final HashSet<String> parameters;

    private VectorSearchParameters (
        String vector,
        DistanceMetric distanceMetric,
        List<String> columns,
        String vectorColumn, 
        boolean includeVectors, 
        String whereClause,
        int limit,
        boolean ascending,
        HashMap<String, Object> bindMap, 
        HashSet<String> parameters) {

        this.vector = vector;
        this.distanceMetric = distanceMetric;
        this.columns = columns;
        this.vectorColumn = vectorColumn;
        this.includeVectors = includeVectors;
        this.whereClause = whereClause;
        this.limit = limit;
        this.ascending = ascending;
        this.bindMap = bindMap;
        this.parameters = parameters;
    }

    
    public boolean getAscending() {
        return ascending;
    }

    public List<String> getColumns() {
        return columns;
    }

    public DistanceMetric getDistanceMetric() {
        return distanceMetric;
    }

    public boolean getIncludeVectors() {
        return includeVectors;
    }

    public int getLimit() {
        return limit;
    }

    public String getVector() {
        return vector;
    }

    public String getVectorColumn() {
        return vectorColumn;
    }

    public String getWhereClause() {
        return whereClause;
    }
    
    public HashMap<String, Object> getBindMap() {
        return bindMap;
    }
    
    public HashSet<String> getParameters() {
        return parameters;
    }

    /**
     * The clause builder is used only when from() finds a filters object.
     */
    public static Builder builder(ClauseBuilder clauseBuilder) {
        return new Builder(clauseBuilder);
    }

    public static class Builder {
        public Builder (ClauseBuilder clauseBuilder) {
            this.clauseBuilder = clauseBuilder;
        }

        /**
         * The bind set and map are the builder's own instances, not copies, so anything added to
         * the builder afterwards also shows up in the built object.
         */
        public VectorSearchParameters build() {
            return new VectorSearchParameters(
                vector, 
                distanceMetric, 
                columns, 
                vectorColumn, 
                includeVectors, 
                whereClause, 
                limit, 
                ascending,
                bindMap,
                parameters);
        }

        public Builder columns(List<String> columns) {
            this.columns = columns;
            return this;
        }

        public Builder distanceMetric(DistanceMetric distanceMetric) {
            this.distanceMetric = distanceMetric;
            return this;
        }

        /**
         * Reads the properties of a JSON request body in a fixed order: vector (required),
         * distanceMetric, columns, vectorColumn, includeVectors, filters, limit, ascending. An
         * absent property overwrites the earlier builder value with null or its default. The
         * exceptions are columns and filters, whose absence leaves the current value alone.
         */
        public Builder from(JSONObject json) {
            this.vector = vectorToQueryAsString(json);
            this.parameters.add(TARGET_VECTOR_BIND);
            // The bind value is the bracketed text form of the vector, not a numeric array.
            this.bindMap.put(TARGET_VECTOR_BIND, this.vector);
            this.distanceMetric = getDistanceMetricProperty(json);
            
            JSONArray columns = getArrayProperty(json, COLUMNS_TO_INCLUDE_KEY);

            if (columns != null) {
                // Each array element becomes text through toString, so entries that are not
                // strings are still taken as names.
                this.columns = StreamSupport.stream(columns.values().spliterator(), false)
                        .map(Object::toString)
                        .toList();
            }

            this.vectorColumn = getStringProperty(json, VECTOR_COLUMN_KEY);
            this.includeVectors = getBooleanProperty(json, INCLUDE_VECTORS_KEY, DEFAULT_INCLUDE_VECTORS_VALUE);

            JSONObject filters = getObjectProperty(json, FILTERS_KEY);
            if (filters != null) {
                // On a fresh builder, this runs before the LIMIT bind is added, so the clause
                // builder sees only TARGET_VECTOR in the shared set and map at this point.
                this.whereClause = getWhereClause(filters);        
            }

            this.limit = getIntProperty(json, LIMIT_KEY, DEFAULT_LIMIT_VALUE);
            this.parameters.add(LIMIT_BIND );
            // The LIMIT bind is written only here, so a later call to limit(int) changes getLimit
            // but not the bound value.
            this.bindMap.put(LIMIT_BIND, this.limit);
            this.ascending = getBooleanProperty(json, ASCENDING_KEY, DEFAULT_ASCENDING_VALUE);

            return this;
        }

        public Builder includeVectors(boolean includeVectors) {
            this.includeVectors = includeVectors;
            return this;
        }

        public Builder limit(int limit) {
            this.limit = limit;
            return this;
        }

        public Builder vector(String vector) {
            this.vector = vector;
            return this;
        }

        public Builder vectorColumn(String vectorColumn) {
            this.vectorColumn = vectorColumn;
            return this;
        }

        public Builder whereClause(String whereClause) {
            this.whereClause = whereClause;
            return this;
        }

        /**
         * Absent gives null, a JSON array is returned as is, and any other type is rejected with
         * the property name and Array.
         */
        private JSONArray getArrayProperty(JSONObject json, String propertyName) {
            Object property = json.get(propertyName);

            if (property == null)
                return null;

            if (property instanceof JSONArray asArray) 
                return asArray;

            throw new BadRequestException(
                Reason.reason(ERROR,
                new TranslatableMessage(VectorSearchMessages.class, "INVALID_PARAMETER_DATA_TYPE", "", propertyName, "Array"
            )));
        }

        /**
         * Absent gives the default; only a JSON boolean is accepted, so a string value is
         * rejected.
         */
        private boolean getBooleanProperty(JSONObject json, String propertyName, boolean defaultValue) {
            Object property = json.get(propertyName);

            if (property == null)
                return defaultValue;

            if (property instanceof Boolean asBoolean) 
                return asBoolean;

            throw new BadRequestException(
                Reason.reason(ERROR,
                new TranslatableMessage(VectorSearchMessages.class, "INVALID_PARAMETER_DATA_TYPE", "", propertyName, "Boolean"
            )));
        }

        /**
         * A missing metric yields null, so no metric argument is written into VECTOR_DISTANCE. An
         * unknown name, for which DistanceMetric.fromString returns null, is rejected.
         */
        private DistanceMetric getDistanceMetricProperty(JSONObject json) {
            String distanceMetricAsString = getStringProperty(json, DISTANCE_METRIC_KEY);

            if (distanceMetricAsString == null)
                return null;
            
            DistanceMetric distanceMetric = DistanceMetric.fromString(distanceMetricAsString);

            if (distanceMetric == null) 
                throw new BadRequestException(
                    Reason.reason(ERROR,
                        new TranslatableMessage(VectorSearchMessages.class, "INVALID_DISTANCE_METRIC_VALUE", "")
                ));

            return distanceMetric;
        }

        /**
         * Accepts only BigDecimal numbers with no fractional part. For example, 25 gives 25 and
         * 25.0 also gives 25, while 2.5 leaves a remainder of 0.5 and is rejected, and the string
         * "25" is rejected as not a number.
         */
        private int getIntProperty(JSONObject json, String propertyName, int defaultValue) {
            Object property = json.get(propertyName);

            if (property == null)
                return defaultValue;

            if (property instanceof BigDecimal asNumber) {
                if (asNumber.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO) != 0) {
                    throw new BadRequestException(
                        Reason.reason(ERROR,
                            new TranslatableMessage(VectorSearchMessages.class, "INVALID_PARAMETER_DATA_TYPE", "", propertyName, "Integer"
                    )));
                    
                }
                
                return asNumber.intValue();
            }

            throw new BadRequestException(
                Reason.reason(ERROR,
                    new TranslatableMessage(VectorSearchMessages.class, "INVALID_PARAMETER_DATA_TYPE", "", propertyName, "Integer"
            )));
        }

        /**
         * Absent gives null; only a JSON object is accepted.
         */
        private JSONObject getObjectProperty(JSONObject json, String propertyName) {
            Object property = json.get(propertyName);

            if (property == null)
                return null;

            if (property instanceof JSONObject asObject) 
                return asObject;

            throw new BadRequestException(
                Reason.reason(ERROR,
                new TranslatableMessage(VectorSearchMessages.class, "INVALID_PARAMETER_DATA_TYPE", "", propertyName, "Object"
            )));
        }

        /**
         * Absent gives null; only a JSON string is accepted, so a number is not converted to text.
         */
        private String getStringProperty(JSONObject json, String propertyName) {
            Object property = json.get(propertyName);

            if (property == null)
                return null;

            if (property instanceof String asString) 
                return asString;

            throw new BadRequestException(
                Reason.reason(ERROR,
                new TranslatableMessage(VectorSearchMessages.class, "INVALID_PARAMETER_DATA_TYPE", "", propertyName, "String"
            )));
        }

        /**
         * The clause builder reads the filters object and may add its bind names and values to the
         * shared set and map; a filter syntax error becomes a bad request built from that
         * exception's cause.
         */
        private String getWhereClause(JSONObject json) {
            try {
                return this.clauseBuilder.getWhereClause(json, this.parameters, this.bindMap);
            }  catch (FilterSyntaxException e) {
                throw new BadRequestException(e.getCause());
            }
        }

        /**
         * The vector must be present and be an array of numbers; its elements are joined into
         * bracketed text, so 1 and 2.5 become [1, 2.5].
         */
        private String vectorToQueryAsString(JSONObject json) {
            Object vectorProperty = json.get(VECTOR_KEY);

            if (vectorProperty == null) {
                throw new BadRequestException(
                    Reason.reason(ERROR,
                        new TranslatableMessage(VectorSearchMessages.class, "MISSING_VECTOR_PROPERTY", ""
                )));
            }

            if (vectorProperty instanceof JSONArray asJSONArray) {
                return StreamSupport.stream(asJSONArray.values().spliterator(), false)
                    .map(Builder::toVectorNumberLiteral)
                    .collect(Collectors.joining(", ", "[", "]"));
            }

            throw new BadRequestException(
                Reason.reason(ERROR,
                new TranslatableMessage(VectorSearchMessages.class, "INVALID_PARAMETER_DATA_TYPE", "", VECTOR_KEY, "Array")
            ));
        }

        /**
         * Each element must be a Number, and its text comes from String.valueOf, so the literal
         * keeps the number's own formatting.
         */
        private static String toVectorNumberLiteral(Object value) {
            if (!(value instanceof Number)) {
                throw new BadRequestException(
                    Reason.reason(ERROR,
                        new TranslatableMessage(VectorSearchMessages.class, "INVALID_PARAMETER_DATA_TYPE", "", VECTOR_KEY, "Array<Number>"
                )));
            }
            return String.valueOf(value);
        }

        /**
         * Builder defaults; the bind map and set are final and created once per builder, so
         * repeated from() calls add to the same ones.
         */
        private boolean ascending = true;
        private final HashMap<String, Object> bindMap = new HashMap<>();
        private ClauseBuilder clauseBuilder;
        private List<String> columns;
        private DistanceMetric distanceMetric;
        private boolean includeVectors = DEFAULT_INCLUDE_VECTORS_VALUE;
        private int limit = DEFAULT_LIMIT_VALUE;
        private final HashSet<String> parameters = new HashSet<>();
        private String vector;
        private String vectorColumn;
        private String whereClause;

        /**
         * JSON property names read by from().
         */
        private static final String ASCENDING_KEY = "ascending";
        private static final String COLUMNS_TO_INCLUDE_KEY = "columns";
        private static final boolean DEFAULT_ASCENDING_VALUE = true;
        private static final boolean DEFAULT_INCLUDE_VECTORS_VALUE = false;
        private static final int DEFAULT_LIMIT_VALUE = 10;
        private static final String DISTANCE_METRIC_KEY = "distanceMetric";
        private static final String ERROR = "Error";
        private static final String FILTERS_KEY = "filters";
        private static final String INCLUDE_VECTORS_KEY = "includeVectors";
        private static final String LIMIT_KEY = "limit";
        private static final String VECTOR_COLUMN_KEY = "vectorColumn";
        private static final String VECTOR_KEY = "vector";
        /**
         * Bind names; TARGET_VECTOR matches the :TARGET_VECTOR placeholder in the distance
         * expression.
         */
        private static final String TARGET_VECTOR_BIND = "TARGET_VECTOR";
        private static final String LIMIT_BIND = "LIMIT";
    } 
}
