package oracle.dbtools.rest.metadata.catalog.swagger.types;

import java.util.Comparator;
import java.util.Objects;

import oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter;

/**
 * A database type that an OpenAPI document defines (e.g. a cursor or an object type), with the
 * parameter it was found on. Types are ordered, and equal, by name, so that each is defined once.
 */
public class RawOracleType implements Comparable<RawOracleType> {
	private final String type;
	private final Parameter parameter;

	public RawOracleType(final String type, final Parameter parameter) {
		this.type = type;
		this.parameter = parameter;
	}

	public String getType() {
		return type;
	}

	public Parameter getParameter() {
		return parameter;
	}

	@Override
	public int compareTo(final RawOracleType o) {
		// Null names sort first. Because ordering matches equals, a sorted set keeps one entry per
		// name.
		return Objects.compare(type, o.type, Comparator.nullsFirst(Comparator.naturalOrder()));
	}

	@Override
	public boolean equals(final Object obj) {
		// The parameter is ignored: two types with the same name from different parameters are
		// equal.
		return obj instanceof RawOracleType && Objects.equals(type, ((RawOracleType) obj).type);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(type);
	}
}
