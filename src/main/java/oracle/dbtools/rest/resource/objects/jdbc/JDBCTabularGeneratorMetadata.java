package oracle.dbtools.rest.resource.objects.jdbc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.common.stmt.DataIdentifier;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.http.routes.PathToken;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameterImpl;

/**
 * The generator metadata of a REST enabled table or view: its name and kind, its columns (each
 * shown in payloads under its alias: the lower-cased name of a name the database folded to upper
 * case), its key columns and the fields payloads leave out.
 */
public class JDBCTabularGeneratorMetadata extends ResourceGeneratorMetadata {
    /** The parameter of an item's route pattern that holds the key of the item */
    private static final String ITEM_KEY = "id";

    private final Set<Column> columns;
    private final Set<String> keyFields;
    private final Set<String> ignoredFields;
    private final String objectName;
    private final String aliasing;
    private final JDBCObjectType objectType;
    private final boolean hasMetadata;
    private final Map<String, String> aliases;

    protected JDBCTabularGeneratorMetadata(final Builder<?> b) {
        super(b);
        // The builder keys columns by name, so a later column with the same name replaced the
        // earlier one but kept its place. The copy keeps later builder changes out of this object.
        this.columns = Collections.unmodifiableSet(new LinkedHashSet<>(b.columns.values()));
        // Copies in the builder's order; the builder already dropped duplicates.
        this.keyFields = Collections.unmodifiableSet(new LinkedHashSet<>(b.keyFields));
        this.ignoredFields = Collections.unmodifiableSet(new LinkedHashSet<>(b.ignoredFields));
        this.objectName = b.objectName;
        this.aliasing = b.aliasing;
        this.objectType = b.objectType;
        this.hasMetadata = b.hasMetadata;
        // Every name goes in without an alias, so the generator derives each alias from the name
        // under NAME2ALIASING.
        final Map<String, String> names = new LinkedHashMap<>();
        for (final Column column : columns) {
            names.put(column.name(), null);
        }
        this.aliases = AliasingGenerator.ALIASINGGENERATOR.generateAliasings(AliasingGenerator.NAME2ALIASING, names);
    }

    /**
     * @return a builder of the metadata of a table or view
     */
    public static Builder<?> builderForTabular() {
        return new Builder<>();
    }

    /**
     * @return a builder of a column
     */
    public static Column.Builder columnBuilder() {
        return new Column.Builder();
    }

    /**
     * The metadata of an item of the object: an item pattern's {@code :id} gives the value of the
     * single key column.
     * @param metadata the metadata of the object
     * @return the metadata with the parameter of the key column added, unchanged when the pattern
     *         has no {@code :id} or the object has not exactly one key column
     */
    public static JDBCTabularGeneratorMetadata itemParameters(final JDBCTabularGeneratorMetadata metadata) {
        final Set<Column> keys = metadata.keyColumns();
        // The metadata is returned unchanged unless there is exactly one key column; a key of two
        // columns gives no :id parameter.
        if (keys.size() != 1 || metadata.pattern() == null || !hasItemKey(metadata)) {
            return metadata;
        }
        final Column key = keys.iterator().next();
        // For key EMPNO and pattern "emp/:id", the URI parameter is named EMPNO and aliased "id",
        // so the value of :id binds to the key column.
        final ResourceGeneratorParameter.Builder parameter = ResourceGeneratorParameterImpl.builder()
                .name(key.name())
                .aliasing(ITEM_KEY)
                .kind(ResourceGeneratorParameter.Kind.URI)
                .access(ParameterAccess.IN);
        // The database data type is preferred; the Java type is used only when the column has
        // none.
        if (key.datatype() != null) {
            parameter.type(key.datatype());
        } else {
            parameter.type(key.type());
        }
        // The result is a new object built through modify(); the given metadata stays as it was.
        return metadata.modify().add(parameter.build()).build();
    }

    private static boolean hasItemKey(final JDBCTabularGeneratorMetadata metadata) {
        for (final PathToken token : metadata.pattern().tokens()) {
            // Only a parameter token named exactly "id" counts; the match is case-sensitive.
            if (token.type() == PathToken.Type.PARAMETER && ITEM_KEY.equals(token.name())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Builder<?> modify() {
        return new Builder<>().from(this);
    }

    /**
     * @return the columns, in column order
     */
    public Set<Column> columns() {
        return columns;
    }

    /**
     * @return the columns of the key
     */
    public Set<Column> keyColumns() {
        // A new set on each call, in column order rather than key order; key names that match no
        // column, compared with case, are left out.
        final Set<Column> keys = new LinkedHashSet<>();
        for (final Column column : columns) {
            if (keyFields.contains(column.name())) {
                keys.add(column);
            }
        }
        return keys;
    }

    /**
     * @param column a column
     * @return the name payloads show the column under
     */
    public String getAlias(final Column column) {
        return AliasingGenerator.getAlias(aliases, column.name());
    }

    /**
     * A parameter that stands for a column is shown under the column's alias, unless it has an
     * alias of its own.
     */
    @Override
    public String getAlias(final ResourceGeneratorParameter parameter) {
        // A parameter's own alias wins; otherwise a parameter named like a column takes the
        // column's alias; anything else is left to the superclass.
        if (parameter instanceof ResourceGeneratorParameterImpl && ((ResourceGeneratorParameterImpl) parameter).alias() != null) {
            return super.getAlias(parameter);
        }
        return aliases.containsKey(parameter.name()) ? aliases.get(parameter.name()) : super.getAlias(parameter);
    }

    /**
     * @return the fields payloads leave out
     */
    public Set<String> ignoredFields() {
        return ignoredFields;
    }

    public String objectName() {
        return objectName;
    }

    public JDBCObjectType objectType() {
        return objectType;
    }

    /**
     * @return whether the object's payloads link to its metadata
     */
    public boolean hasMetadata() {
        return hasMetadata;
    }

    /**
     * Builds {@link JDBCTabularGeneratorMetadata}.
     *
     * @param <B> the type of the builder
     */
    public static class Builder<B extends Builder<B>> extends ResourceGeneratorMetadata.Builder<B> {
        private final Map<String, Column> columns = new LinkedHashMap<>();
        private final List<String> keyFields = new ArrayList<>();
        private final List<String> ignoredFields = new ArrayList<>();
        private String objectName;
        private String aliasing;
        private JDBCObjectType objectType;
        private boolean hasMetadata;

        protected Builder() {
        }

        /**
         * Take the values of existing metadata
         * @param existing the metadata
         * @return this builder
         */
        protected B from(final JDBCTabularGeneratorMetadata existing) {
            super.from(existing);
            // Columns are re-keyed by name so that later column() calls replace them in place.
            for (final Column column : existing.columns) {
                columns.put(column.name(), column);
            }
            keyFields.addAll(existing.keyFields);
            ignoredFields.addAll(existing.ignoredFields);
            objectName = existing.objectName;
            aliasing = existing.aliasing;
            objectType = existing.objectType;
            hasMetadata = existing.hasMetadata;
            return self();
        }

        public B column(final Column column) {
            // A column with the same name replaces the earlier one and keeps its position; a new
            // name goes at the end.
            columns.put(column.name(), column);
            return self();
        }

        /**
         * Replace the column of the same name
         * @param column the column
         * @return this builder
         */
        public B replaceColumn(final Column column) {
            // This is the same as column(): since columns are keyed by name, a new name is simply
            // added.
            return column(column);
        }

        public B keyFields(final Iterable<String> names) {
            for (final String name : names) {
                // Names already present are skipped, so the first position of each name is kept.
                if (!keyFields.contains(name)) {
                    keyFields.add(name);
                }
            }
            return self();
        }

        public B ignoredFields(final Iterable<String> names) {
            for (final String name : names) {
                if (!ignoredFields.contains(name)) {
                    ignoredFields.add(name);
                }
            }
            return self();
        }

        public B objectName(final String objectName) {
            this.objectName = objectName;
            return self();
        }

        /**
         * @param aliasing the alias the object is REST enabled under
         * @return this builder
         */
        public B aliasing(final String aliasing) {
            this.aliasing = aliasing;
            return self();
        }

        public B objectType(final JDBCObjectType objectType) {
            this.objectType = objectType;
            return self();
        }

        /**
         * @param hasMetadata whether the object's payloads link to its metadata
         * @return this builder
         */
        public B hasMetadata(final boolean hasMetadata) {
            this.hasMetadata = hasMetadata;
            return self();
        }

        @Override
        public JDBCTabularGeneratorMetadata build() {
            return new JDBCTabularGeneratorMetadata(this);
        }
    }

    /**
     * A column of a table or view.
     */
    public static final class Column {
        private final String name;
        private final DataType datatype;
        private final Class<?> type;
        private final boolean generatedIdentity;
        private final boolean virtual;

        private Column(final Builder b) {
            this.name = b.name;
            this.datatype = b.datatype;
            this.type = b.type;
            this.generatedIdentity = b.generatedIdentity;
            this.virtual = b.virtual;
        }

        public String name() {
            return name;
        }

        /**
         * @return the database data type of the column, null when its values are bound by their
         *         Java type
         */
        public DataType datatype() {
            return datatype;
        }

        /**
         * @return the Java type of the column's values
         */
        public Class<?> type() {
            return type;
        }

        /**
         * @return true when the database generates the column's value on insert
         */
        public boolean generatedIdentity() {
            return generatedIdentity;
        }

        /**
         * @return true for a virtual column, which cannot be written
         */
        public boolean virtual() {
            return virtual;
        }

        public Builder modify() {
            // The new builder starts with every value of this column; changing the builder leaves
            // this column unchanged.
            final Builder b = new Builder();
            b.name = name;
            b.datatype = datatype;
            b.type = type;
            b.generatedIdentity = generatedIdentity;
            b.virtual = virtual;
            return b;
        }

        @Override
        public boolean equals(final Object obj) {
            // Equality and hash use only the name, so columns that differ only in type are equal
            // and a set keeps one. The name must be set, or equals and hashCode throw
            // NullPointerException.
            return obj instanceof Column && name.equals(((Column) obj).name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Builds a {@link Column}.
         */
        public static final class Builder implements DataIdentifier.Builder {
            private String name;
            private DataType datatype;
            private Class<?> type;
            private boolean generatedIdentity;
            private boolean virtual;

            Builder() {
            }

            public Builder name(final String name) {
                this.name = name;
                return this;
            }

            public Builder generatedIdentity(final boolean generatedIdentity) {
                this.generatedIdentity = generatedIdentity;
                return this;
            }

            public Builder virtual(final boolean virtual) {
                this.virtual = virtual;
                return this;
            }

            @Override
            public Builder type(final DataType datatype) {
                this.datatype = datatype;
                return this;
            }

            @Override
            public Builder type(final Class<?> type) {
                this.type = type;
                return this;
            }

            public Column build() {
                return new Column(this);
            }
        }
    }
}
