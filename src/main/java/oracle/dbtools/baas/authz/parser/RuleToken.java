package oracle.dbtools.baas.authz.parser;

import java.util.List;

/**
 * One entry of a rule's type or field list: a plain value, or the segments of an exists/get path.
 */
public sealed interface RuleToken {

  record Scalar(String value) implements RuleToken {}

  /**
   * Segments are held in a List, so their path order is preserved.
   */
  record Path(List<String> segments) implements RuleToken {}
}
