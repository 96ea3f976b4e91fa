package oracle.dbtools.baas.authz.eval;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Reads stored documents for rules that look at data ("collection/id/..." paths).
 */
public interface DataSource {
  /** The document at the path, or null when it cannot be read. */
  JsonNode get(String path);

  /**
   * Whether a document exists at the path; the evaluator passes paths with no leading slash.
   */
  boolean exists(String path);
}
