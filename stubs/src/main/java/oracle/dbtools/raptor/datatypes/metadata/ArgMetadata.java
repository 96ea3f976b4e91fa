/*
 * Stand-in for the SQL command-line tool's data-type library: one argument of a stored procedure
 * or function (name, position, direction, declared type), as MetadataUtil reads it.
 */
package oracle.dbtools.raptor.datatypes.metadata;

import java.util.EnumMap;
import java.util.Map;

import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.DataTypeFactory;
import oracle.dbtools.raptor.datatypes.NamedValue;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

public final class ArgMetadata {
    private final String name;
    private final int position;
    private final BindingMode mode;
    private final String dataType;
    private final Integer precision;
    private final Integer scale;

    public ArgMetadata(String name, int position, BindingMode mode, String dataType, Integer precision, Integer scale) {
        this.name = name;
        this.position = position;
        this.mode = mode;
        this.dataType = dataType;
        this.precision = precision;
        this.scale = scale;
    }

    public int getPosition() {
        return position;
    }

    public BindingMode getMode() {
        return mode;
    }

    /** The argument's type metadata, named by the argument (no name for a function's return value). */
    public NamedValue<TypeMetadata> extractTypeMetadata(DataTypeFactory factory) {
        Map<TypeMetadata.Attribute, Object> attributes = new EnumMap<>(TypeMetadata.Attribute.class);
        attributes.put(TypeMetadata.Attribute.DATA_TYPE, dataType);
        attributes.put(TypeMetadata.Attribute.BASE_TYPE, dataType);
        attributes.put(TypeMetadata.Attribute.DATA_PRECISION, precision);
        attributes.put(TypeMetadata.Attribute.DATA_SCALE, scale);
        return new NamedValue<>(name, factory.getTypeMetadata(attributes));
    }
}
