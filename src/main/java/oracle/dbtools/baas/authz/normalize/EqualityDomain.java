package oracle.dbtools.baas.authz.normalize;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Set;

/**
 * The field equals one of the allowed values; an empty set allows nothing.
 */
public record EqualityDomain(Set<JsonNode> allowed) implements FieldDomain {}
