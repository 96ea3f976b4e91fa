/*
 * Stand-in for the SQL command-line tool's data-type library: what is known of a type, as
 * attributes: the declared type (DATA_TYPE), its base type family (BASE_TYPE), the JDBC type code
 * (TYPE_CODE), owner and name of a user-defined type, precision, scale, character length and
 * semantics, and for VECTOR types their dimension/format/storage (VECTOR_INFO).
 */
package oracle.dbtools.raptor.datatypes;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public final class TypeMetadata {

    public enum Attribute {
        DATA_TYPE, BASE_TYPE, TYPE_CODE, TYPE_OWNER, TYPE_NAME, DATA_PRECISION, DATA_SCALE, CHAR_LENGTH,
        CHAR_USED, VECTOR_INFO
    }

    private final Map<Attribute, Object> attributes;

    public TypeMetadata(Map<Attribute, Object> attributes) {
        EnumMap<Attribute, Object> copy = new EnumMap<>(Attribute.class);
        attributes.forEach((k, v) -> {
            if (v != null) {
                copy.put(k, v);
            }
        });
        this.attributes = Collections.unmodifiableMap(copy);
    }

    /** The declared type name, else the base type. */
    public String get_data_type() {
        Object type = attributes.get(Attribute.DATA_TYPE);
        return type != null ? type.toString() : get_base_type();
    }

    /** The base type, else the declared type name. */
    public String get_base_type() {
        Object type = attributes.get(Attribute.BASE_TYPE);
        if (type == null) {
            type = attributes.get(Attribute.DATA_TYPE);
        }
        return type == null ? null : type.toString();
    }

    public String get_type_name() {
        Object name = attributes.get(Attribute.TYPE_NAME);
        return name == null ? null : name.toString();
    }

    public Integer get_type_code() {
        return integer(Attribute.TYPE_CODE);
    }

    public Object get_vector_info() {
        return attributes.get(Attribute.VECTOR_INFO);
    }

    private Integer integer(Attribute attribute) {
        Object value = attributes.get(attribute);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null ? null : Integer.valueOf(value.toString().trim());
    }

    @Override
    public String toString() {
        return attributes.toString();
    }
}
