package oracle.dbtools.baas.authz.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Optional;

/**
 * A document query: collection path, predicates, order, limit and an optional start cursor.
 */
public record Query(List<String> path, List<Condition> conditions, List<OrderBy> orderBy, Integer limit,
    Optional<JsonNode> cursor) {}
