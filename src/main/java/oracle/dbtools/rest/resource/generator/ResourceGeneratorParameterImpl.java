/*
 * Holds one parameter of a generator statement as an immutable value made through a private
 * builder, which is reached only through builder() or modify(). The constructor fills in defaults:
 * kind URI, access IN and type UnknownParameterType. modify() copies every field into a new
 * builder, so a changed copy can be built while the original stays as it was. Of the type setters,
 * the last call wins: a Class clears the DataType, and a DataType resets the Class to
 * UnknownParameterType.
 */
package oracle.dbtools.rest.resource.generator;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.UnknownParameterType;
import oracle.dbtools.raptor.datatypes.DataType;

/**
 * A parameter of a resource generator statement: its name in the statement, the alias under which
 * requests and responses carry it, where it comes from (URI or header), its direction and type.
 */
public final class ResourceGeneratorParameterImpl implements ResourceGeneratorParameter {
    private final String name;
    private final String alias;
    private final Kind kind;
    private final ParameterAccess access;
    private final Class<?> type;
    private final Class<?> logicalType;
    private final DataType datatype;
    private final boolean defaulted;

    private ResourceGeneratorParameterImpl(final Builder b) {
        this.name = b.name;
        this.alias = b.alias;
        // A builder that never set a kind gives URI. modify() copies the resolved value, so a
        // rebuilt copy keeps URI rather than null.
        this.kind = b.kind == null ? Kind.URI : b.kind;
        this.access = b.access == null ? ParameterAccess.IN : b.access;
        // This default keeps type non-null, which toString relies on when no DataType is set.
        this.type = b.type == null ? UnknownParameterType.class : b.type;
        this.logicalType = b.logicalType;
        this.datatype = b.datatype;
        this.defaulted = b.defaulted;
    }

    /**
     * @return a builder of a parameter
     */
    public static ResourceGeneratorParameter.Builder builder() {
        return new Builder();
    }

    @Override
    public String name() {
        return name;
    }

    /**
     * @return the alias of the parameter, null when it has none
     */
    public String alias() {
        return alias;
    }

    @Override
    public Kind kind() {
        return kind;
    }

    @Override
    public ParameterAccess access() {
        return access;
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
    public DataType datatype() {
        return datatype;
    }

    @Override
    public boolean defaulted() {
        return defaulted;
    }

    @Override
    public ResourceGeneratorParameter.Builder modify() {
        // A fresh builder gets all eight fields, so changes made through it never reach this
        // instance.
        final Builder b = new Builder();
        b.name = name;
        b.alias = alias;
        b.kind = kind;
        b.access = access;
        b.type = type;
        b.logicalType = logicalType;
        b.datatype = datatype;
        b.defaulted = defaulted;
        return b;
    }

    @Override
    public String toString() {
        // The output is the name, then the alias in parentheses only when one is set, then kind
        // and access, then the DataType string if there is one, else the simple class name. For
        // example, name id, no alias and type Integer with no DataType prints the name, kind and
        // access, then Integer.
        return name + (alias == null ? "" : " (" + alias + ")") + " " + kind + " " + access + " "
                + (datatype != null ? datatype.getDataTypeString() : type.getSimpleName());
    }

    private static final class Builder implements ResourceGeneratorParameter.Builder {
        private String name;
        private String alias;
        private Kind kind;
        private ParameterAccess access;
        private Class<?> type;
        private Class<?> logicalType;
        private DataType datatype;
        private boolean defaulted;

        @Override
        public Builder access(final ParameterAccess access) {
            this.access = access;
            return this;
        }

        @Override
        public Builder aliasing(final CharSequence alias) {
            // Null stays null; anything else is stored as its string. getAlias in the metadata
            // treats an empty alias the same as none.
            this.alias = alias == null ? null : alias.toString();
            return this;
        }

        @Override
        public ResourceGeneratorParameter build() {
            return new ResourceGeneratorParameterImpl(this);
        }

        @Override
        public Builder kind(final Kind kind) {
            this.kind = kind;
            return this;
        }

        @Override
        public Builder name(final String name) {
            this.name = name;
            return this;
        }

        @Override
        public Builder type(final Class<?> type) {
            this.type = type;
            // The DataType is cleared so the class just given decides the type. logicalType keeps
            // any earlier value.
            this.datatype = null;
            return this;
        }

        @Override
        public Builder type(final Class<?> type, final Class<?> logicalType) {
            this.type = type;
            // This is the only setter of logicalType; the DataType is cleared as in the
            // single-argument form.
            this.logicalType = logicalType;
            this.datatype = null;
            return this;
        }

        @Override
        public Builder type(final DataType datatype) {
            this.datatype = datatype;
            // The class is pinned to UnknownParameterType, so toString shows the DataType string.
            // logicalType is left as it was.
            this.type = UnknownParameterType.class;
            return this;
        }

        @Override
        public Builder defaulted(final boolean defaulted) {
            this.defaulted = defaulted;
            return this;
        }
    }
}
