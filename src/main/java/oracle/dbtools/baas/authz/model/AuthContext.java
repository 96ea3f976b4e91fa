package oracle.dbtools.baas.authz.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;

/**
 * Request context a rule is evaluated against.
 *
 * @param auth the "auth" subtree of the caller's token, or null when unauthenticated
 * @param now evaluation time
 * @param query the query values exposed to rules as request.query (for example limit), or null
 */
public record AuthContext(JsonNode auth, Instant now, ObjectNode query) {}
