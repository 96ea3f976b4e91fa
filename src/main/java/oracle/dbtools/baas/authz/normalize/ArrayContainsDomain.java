package oracle.dbtools.baas.authz.normalize;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Set;

/**
 * The array field holds every value of requireAll and, when allowAny is not empty, one of allowAny.
 *
 * @param single true for the query operator array-contains (one required value)
 */
public record ArrayContainsDomain(Set<JsonNode> requireAll, Set<JsonNode> allowAny, boolean single)
    implements FieldDomain {}
