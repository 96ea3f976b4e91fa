package oracle.dbtools.rest.metadata.catalog.swagger.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * A parameter of a handler in an OpenAPI document. Parameters are ordered, and equal, by name,
 * bind name, type, source and direction, so that the same payload of several handlers is written
 * once.
 */
public class Parameter implements Comparable<Parameter> {
    /**
     * Nulls sort first, so fields left null compare without throwing.
     */
    private static final Comparator<String> TEXT = Comparator.nullsFirst(Comparator.naturalOrder());
    /**
     * Only these five fields decide order and equality. Parameters that differ only in comments,
     * pattern, order, implicit or cursor columns count as equal and collapse into one in sets and
     * maps.
     */
    private static final Comparator<Parameter> ORDER = Comparator.comparing((Parameter p) -> p.name, TEXT)
            .thenComparing(p -> p.bindName, TEXT)
            .thenComparing(p -> p.paramType, TEXT)
            .thenComparing(p -> p.sourceType, TEXT)
            .thenComparing(p -> p.accessMethod, TEXT);

    /** The name the request gives the parameter */
    public String name;
    /** The name the source binds */
    public String bindName;
    /** Where the value comes from: URI, HEADER, BODY, query... */
    public String sourceType;
    /** IN, OUT or INOUT */
    public String accessMethod;
    /** The type of the value */
    public String paramType;
    public String comments;
    /** The pattern a URI parameter's value must match */
    public String pattern;
    /** True when the handler binds the parameter without declaring it */
    public boolean implicit;
    /** True for the columns and arguments of REST enabled objects */
    public boolean isAutoREST;
    /** The position of the parameter among those of its handler */
    public int order;
    /** The position of the column in the primary key, 0 when not part of it */
    public int primaryKeyOrder;
    /** The columns of a cursor parameter */
    public List<Parameter> cursorColumns = new ArrayList<>();

    @Override
    public int compareTo(final Parameter o) {
        return ORDER.compare(this, o);
    }

    @Override
    public boolean equals(final Object obj) {
        // Equality follows compareTo, so sorted and hashed collections agree.
        return obj instanceof Parameter && compareTo((Parameter) obj) == 0;
    }

    @Override
    public int hashCode() {
        // This hashes the same five fields that ORDER compares, so equal parameters hash alike.
        return Objects.hash(name, bindName, paramType, sourceType, accessMethod);
    }

    @Override
    public String toString() {
        return "name=" + name + ", bindName=" + bindName + ", sourceType=" + sourceType + ", accessMethod="
                + accessMethod + ", paramType=" + paramType;
    }
}
