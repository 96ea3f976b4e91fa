/*
 * Immutable outcome of a trie lookup, holding a match type and, for a full match, the matched
 * value; no-match and ambiguous results hold null.
 */
package oracle.dbtools.http.routes;

public class PathNodeTraversalResult<T> {

  /**
   * One shared instance serves every no-match result; it holds null, so casting it to any type
   * argument in noMatch never exposes a value of the wrong type.
   */
  private static final PathNodeTraversalResult<?> NO_MATCH_RESULT = new PathNodeTraversalResult<>(null, TraversalMatchType.NO_MATCH);

  private final TraversalMatchType matchType;
  private final T value;

  private PathNodeTraversalResult(T value, TraversalMatchType matchType) {
    this.value = value;
    this.matchType = matchType;
  }

  public TraversalMatchType getMatchType() {
    return matchType;
  }

  public T getValue() {
    return value;
  }

  /**
   * True for ambiguous results as well as full ones, so a caller that needs a value must check the
   * match type.
   */
  public boolean hasMatch() {
    return matchType != TraversalMatchType.NO_MATCH;
  }

  public static <T> PathNodeTraversalResult<T> fullMatch(T value) {
    return new PathNodeTraversalResult<>(value, TraversalMatchType.FULL_MATCH);
  }

  @SuppressWarnings("unchecked")
  public static <T> PathNodeTraversalResult<T> noMatch() {
    return (PathNodeTraversalResult<T>) NO_MATCH_RESULT;
  }

  public static <T> PathNodeTraversalResult<T> ambiguousMatch() {
    return new PathNodeTraversalResult<>(null, TraversalMatchType.AMBIGUOUS_MATCH);
  }
}
