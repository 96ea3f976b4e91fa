/*
 * One declared statement parameter is held as fixed values. modify copies it into a Builder, which
 * changes fields one at a time and builds a new instance. The constructor fills gaps, so every
 * instance has a type and an access even when null was passed.
 */
package oracle.dbtools.common.stmt;

import oracle.dbtools.raptor.datatypes.DataType;

/**
 * A declared statement parameter.
 */
final class ParameterImpl implements Statement.Parameter {
    private final String name;
    private final Class<?> type;
    private final Class<?> logicalType;
    private final DataType datatype;
    private final ParameterAccess access;
    private final boolean defaulted;

    ParameterImpl(final String name, final Class<?> type, final Class<?> logicalType, final DataType datatype,
            final ParameterAccess access, final boolean defaulted) {
        this.name = name;
        // A missing Java type becomes UnknownParameterType, so type() and toString never see null.
        this.type = type == null ? UnknownParameterType.class : type;
        this.logicalType = logicalType;
        this.datatype = datatype;
        // A missing access reads as IN, matching the default ParameterAccess.value gives for null
        // text.
        this.access = access == null ? ParameterAccess.IN : access;
        this.defaulted = defaulted;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public Class<?> type() {
        return type;
    }

    @Override
    public Class<?> logicalType() {
        return logicalType;
    }

    @Override
    public ParameterAccess access() {
        return access;
    }

    @Override
    public DataType datatype() {
        return datatype;
    }

    @Override
    public boolean defaulted() {
        return defaulted;
    }

    @Override
    public Statement.Parameter.Builder modify() {
        return new Builder(this);
    }

    @Override
    public String toString() {
        // A database data type, when set, is shown instead of the Java type; with only
        // String.class known, a parameter p reads p IN String.
        return name + " " + access + " " + (datatype != null ? datatype.getDataTypeString() : type.getSimpleName());
    }

    /**
     * Builds a {@link ParameterImpl}.
     */
    static final class Builder implements Statement.Parameter.Builder {
        private String name;
        private Class<?> type;
        private Class<?> logicalType;
        private DataType datatype;
        private ParameterAccess access;
        private boolean defaulted;

        /**
         * The builder starts from every field of the existing parameter, so build with no setter
         * calls gives an equal copy.
         */
        Builder(final ParameterImpl p) {
            this.name = p.name;
            this.type = p.type;
            this.logicalType = p.logicalType;
            this.datatype = p.datatype;
            this.access = p.access;
            this.defaulted = p.defaulted;
        }

        @Override
        public Builder access(final ParameterAccess access) {
            this.access = access;
            return this;
        }

        @Override
        public Builder name(final String name) {
            this.name = name;
            return this;
        }

        @Override
        public Builder type(final Class<?> type) {
            // Setting only the Java type keeps any earlier logical type and data type.
            this.type = type;
            return this;
        }

        @Override
        public Builder type(final Class<?> type, final Class<?> logicalType) {
            this.type = type;
            this.logicalType = logicalType;
            return this;
        }

        @Override
        public Builder type(final DataType datatype) {
            // Only the database data type is set here; the Java type is kept, and toString shows
            // the data type from now on.
            this.datatype = datatype;
            return this;
        }

        @Override
        public Builder defaulted(final boolean defaulted) {
            this.defaulted = defaulted;
            return this;
        }

        @Override
        public ParameterImpl build() {
            // Going back through the constructor means a null type or access set on the builder
            // turns into UnknownParameterType or IN again.
            return new ParameterImpl(name, type, logicalType, datatype, access, defaulted);
        }
    }
}
