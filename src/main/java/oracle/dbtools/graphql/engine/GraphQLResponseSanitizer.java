/*
 * Hides Oracle database error codes in GraphQL response JSON before it reaches the client. A quick
 * regex scan decides whether any work is needed. Only then is the text parsed and each entry of
 * the top-level errors array checked. A matching message is replaced with a generic text, its
 * extensions are dropped, and the original is logged as a warning.
 */
package oracle.dbtools.graphql.engine;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.regex.Pattern;

import oracle.dbtools.plugin.api.logging.Log;

final class GraphQLResponseSanitizer {

	static final String SANITIZED_RESOLVER_ERROR_MESSAGE = "An error occurred while resolving this GraphQL field.";

	private static final ObjectMapper JSON = new ObjectMapper();
	private static final String MESSAGE_PROPERTY = "message";
	private static final String ERRORS_PROPERTY = "errors";
	private static final String EXTENSIONS_PROPERTY = "extensions";
	private static final String SANITIZED_ERROR_RESPONSE =
			"{\"errors\":[{\"message\":\"" + SANITIZED_RESOLVER_ERROR_MESSAGE + "\"}]}";
	/**
	 * Matches ORA- followed by exactly five digits as a whole word: "ORA-00942" matches, while
	 * "ORA-1234" and "ORA-123456" do not.
	 */
	private static final Pattern ORACLE_ERROR_PATTERN = Pattern.compile("\\bORA-\\d{5}\\b");

	private GraphQLResponseSanitizer() {}

	static String sanitize(String response, Log log) {
		if (!containsOracleError(response)) {
			return response;
		}
		try {
			JsonNode root = JSON.readTree(response);
			if (!sanitizeGraphQLErrors(root, log)) {
				// A code found only outside error messages, for example in data, leaves the
				// original text unchanged, formatting included.
				return response;
			}
			return JSON.writeValueAsString(root);
		} catch (JsonProcessingException e) {
			logUnsafeMessage(response, log);
			// Text that mentions a code but is not valid JSON is replaced as a whole with a fixed
			// error body.
			return SANITIZED_ERROR_RESPONSE;
		}
	}

	private static boolean sanitizeGraphQLErrors(JsonNode root, Log log) {
		if (!root.isObject()) {
			return false;
		}
		JsonNode errors = root.get(ERRORS_PROPERTY);
		if (!(errors instanceof ArrayNode)) {
			return false;
		}

		boolean sanitized = false;
		for (JsonNode error : errors) {
			if (sanitizeGraphQLError(error, log)) {
				sanitized = true;
			}
		}
		// True if at least one entry was rewritten, which tells sanitize to re-serialize the tree.
		return sanitized;
	}

	private static boolean sanitizeGraphQLError(JsonNode error, Log log) {
		if (!(error instanceof ObjectNode)) {
			return false;
		}
		ObjectNode errorObject = (ObjectNode) error;
		JsonNode message = errorObject.get(MESSAGE_PROPERTY);
		if (message != null && message.isTextual() && containsOracleError(message.asText())) {
			logUnsafeMessage(message.asText(), log);
			errorObject.put(MESSAGE_PROPERTY, SANITIZED_RESOLVER_ERROR_MESSAGE);
			errorObject.remove(EXTENSIONS_PROPERTY);
			return true;
		}
		return false;
	}

	private static boolean containsOracleError(String value) {
		return value != null && ORACLE_ERROR_PATTERN.matcher(value).find();
	}

	private static void logUnsafeMessage(String message, Log log) {
		if (log != null) {
			log.warning("Sanitized GraphQL error containing Oracle diagnostics: " + message);
		}
	}
}
