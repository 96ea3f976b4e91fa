/*
 * Routing trie that maps path segments to route patterns and finds which pattern a request path
 * selects. add walks a pattern's segments from the root, creating one node per segment and storing
 * the pattern and value only on the node of its last segment. choose splits a request path on '/'
 * and descends the same way. It prefers an exact literal child, then a URI-parameter child, and on
 * a miss falls back to eager-parameter, optional-parameter and glob children. The result is a full
 * match carrying the stored pattern, an ambiguous match when placeholder alternatives were passed
 * on the way, or no match.
 */
package oracle.dbtools.http.routes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class PathNode<T> {

  final PathSegment segment;
  private final T value;
  /**
   * Children keyed by segment; the default TreeMap keeps them in the segments' natural order,
   * which is also the order toString prints them in.
   */
  final Map<PathSegment, PathNode<T>> children;
  /**
   * Set only on the node that ends a registered pattern; nodes for earlier segments hold null here
   * and in value.
   */
  private final RoutePattern pattern;

  PathNode(PathSegment segment, RoutePattern pattern, T value) {
    this(segment, pattern, value, new TreeMap<>());
  }

  /**
   * The children map is used as given, not copied; add relies on this to let a replacement node
   * keep an existing subtree.
   */
  PathNode(PathSegment segment, RoutePattern pattern, T value, Map<PathSegment, PathNode<T>> children) {
    this.segment = segment;
    this.pattern = pattern;
    this.value = value;
    this.children = children;
  }

  public String canonicalName(PathToken segment) {
    return segment.toString();
  }

  public PathNodeTraversalResult<RoutePattern> choose(CharSequence path) {
    // A path with no segments, such as "" or "/", yields no tokens, so the loop is skipped and the
    // result is no match.
    List<PathToken> tokens = parse(path);
    Iterator<PathToken> iter = tokens.iterator();

    PathNode<T> current = this;
    PathToken segment = nextSegment(iter);
    PathToken nextSegment;
    boolean isLastPathSegment;

    // Indicates if any of the path nodes traversed up to the last part of the request path
    // has dynamic siblings, i.e., placeholder parameters. If this is true, an ambiguous routing error
    // is returned in case of no exact match
    boolean hasOtherCandidateRoutes = false;
    // Indicates if any of the path nodes traversed up to the last part of the request path
    // matched a placeholder (URI parameter) segment
    boolean matchedOnURIParameterSegment = false;

    while (segment != null) {
      // One token of lookahead tells whether the current segment is the last, which decides
      // between finishing here and descending further.
      nextSegment = nextSegment(iter);
      isLastPathSegment = (nextSegment == null);

      PathSegment name = PathSegment.from(segment);
      PathNode<T> child = current.children.get(name);
      // A literal child always beats a placeholder; only when no exact child exists is the
      // URI-parameter child taken, and that is remembered for checkWildcardMatch.
      if (child == null) {
        if (current.children.containsKey(PathTokenPattern.URI_PARAMETER_PATH_SEGMENT)) {
          child = current.children.get(PathTokenPattern.URI_PARAMETER_PATH_SEGMENT);
          matchedOnURIParameterSegment = true;
        } else { // check if an eager match can be found
          return checkWildcardMatch(current, isLastPathSegment, hasOtherCandidateRoutes, matchedOnURIParameterSegment);
        }
      }

      // On the last segment the node reached decides the result; otherwise the flag is raised if
      // this level also has eager, glob or URI-parameter children, even when the literal child was
      // taken, so a later miss reports ambiguity instead of no match.
      if (isLastPathSegment) {
        return lastPathSegmentMatch(child, hasOtherCandidateRoutes);
      } else if (current.children.containsKey(PathTokenPattern.EAGER_URI_PARAMETER_PATH_SEGMENT) || current.children.containsKey(PathTokenPattern.GLOB_PATH_SEGMENT) || current.children.containsKey(PathTokenPattern.URI_PARAMETER_PATH_SEGMENT)) {
        hasOtherCandidateRoutes = true;
      }
      current = child;
      segment = nextSegment;
    }

    // Reached only when the path had no segments, because every pass of the loop returns on its
    // last segment; the flag is then still false.
    return hasOtherCandidateRoutes ? PathNodeTraversalResult.ambiguousMatch() : PathNodeTraversalResult.noMatch();
  }

  /**
   * A node with a pattern is the exact end of a route. Otherwise the path stopped at a prefix
   * node, which is ambiguous if placeholder siblings were passed earlier or if this node has an
   * optional-parameter or glob child.
   */
  private PathNodeTraversalResult<RoutePattern> lastPathSegmentMatch(PathNode<T> current, boolean hasOtherCandidateRoutes) {
    if (current.pattern != null) {
      return PathNodeTraversalResult.fullMatch(current.pattern);
    } else if (hasOtherCandidateRoutes) {
      return PathNodeTraversalResult.ambiguousMatch();
    } else if (current.children.containsKey(PathTokenPattern.OPTIONAL_URI_PARAMETER_PATH_SEGMENT) || current.children.containsKey(PathTokenPattern.GLOB_PATH_SEGMENT)) {
      return PathNodeTraversalResult.ambiguousMatch();
    } else {
      return PathNodeTraversalResult.noMatch();
    }
  }

  /**
   * Tried in a fixed order: an eager-parameter child at any depth, an optional-parameter child
   * only on the last segment, then a glob child. With none of these, a miss after a placeholder
   * match or past placeholder siblings is ambiguous rather than no match.
   */
  private PathNodeTraversalResult<RoutePattern> checkWildcardMatch(PathNode<T> current, boolean isLastPathSegment, boolean hasOtherCandidateRoutes, boolean matchedOnURIParameterSegment) {
    if (current.children.containsKey(PathTokenPattern.EAGER_URI_PARAMETER_PATH_SEGMENT)) {
      return PathNodeTraversalResult.fullMatch(current.children.get(PathTokenPattern.EAGER_URI_PARAMETER_PATH_SEGMENT).pattern);
    } else if (isLastPathSegment && current.children.containsKey(PathTokenPattern.OPTIONAL_URI_PARAMETER_PATH_SEGMENT)) {
      PathNode<T> namedNode = current.children.get(PathTokenPattern.OPTIONAL_URI_PARAMETER_PATH_SEGMENT);
      return PathNodeTraversalResult.fullMatch(namedNode.pattern);
    } else if (current.children.containsKey(PathTokenPattern.GLOB_PATH_SEGMENT)) {
      return PathNodeTraversalResult.fullMatch(current.children.get(PathTokenPattern.GLOB_PATH_SEGMENT).pattern);
    } else if (matchedOnURIParameterSegment || hasOtherCandidateRoutes) {
      return PathNodeTraversalResult.ambiguousMatch();
    } else {
      return PathNodeTraversalResult.noMatch();
    }
  }

  /**
   * Replaces any child already registered under the same segment, subtree included, and returns
   * this for chaining.
   */
  PathNode<T> add(PathNode<T> child) {
    children.put(child.segment, child);
    return this;
  }

  /**
   * Patterns other than PathTokenPattern are ignored and the tree is left unchanged.
   */
  PathNode<T> add(RoutePattern pattern, T value) {
    if (pattern instanceof PathTokenPattern) {
      // walk the segments of the given pattern, skipping separators
      Iterator<PathToken> iter = pattern.tokens().iterator();

      PathNode<T> current = this;
      PathToken segment = nextSegment(iter);
      PathToken nextSegment;
      boolean isLastPathSegment;
      T nodeValue;
      RoutePattern nodePattern;
      while (null != segment) {
        nextSegment  = nextSegment(iter);
        isLastPathSegment = (null == nextSegment);
        // Nodes made for earlier segments get a null pattern and value, so they only mark a
        // prefix.
        nodeValue = (isLastPathSegment) ? value : null;
        nodePattern = (isLastPathSegment) ? pattern : null;

        PathSegment name = PathSegment.from(segment);
        PathNode<T> existing = current.children.get(name);
        if (existing == null) {
          PathNode<T> child = new PathNode<>(name, nodePattern, nodeValue);
          current.children.put(name, child);
          current = child;
        } else if (isLastPathSegment && (null != existing) && (null == existing.value)) {
          PathNode<T> newNode = new PathNode<>(name, nodePattern, value, existing.children);
          current.children.put(name, newNode);
          current = newNode;
        } else {
          current = existing;
        }
        segment = nextSegment;
      }
    }
    return this;
  }

  /**
   * Skips separator tokens by recursion, one call per consecutive separator, and returns null once
   * the iterator is exhausted.
   */
  private PathToken nextSegment(Iterator<PathToken> iter) {
    if (iter.hasNext()) {
      PathToken value = iter.next();
      if (value.type() == PathToken.Type.SEPARATOR) {
        return nextSegment(iter);
      }
      return value;
    }
    return null;
  }

  /**
   * segmentStart is -1 outside a segment; leading, trailing and repeated slashes make no empty
   * segments, so "/a//b/" becomes literals a and b.
   */
  private List<PathToken> parse(CharSequence path) {
    List<PathToken> segments = new ArrayList<>();
    int segmentStart = -1;
    String text = path.toString();
    for (int i = 0; i < text.length(); ++i) {
      if (text.charAt(i) == '/') {
        if (segmentStart >= 0) {
          segments.add(PathToken.literal(text.substring(segmentStart, i)));
          segmentStart = -1;
        }
      } else if (segmentStart < 0) {
        segmentStart = i;
      }
    }
    if (segmentStart >= 0) {
      segments.add(PathToken.literal(text.substring(segmentStart)));
    }
    return segments;
  }

  /**
   * The root has no segment, pattern or value; routes are added below it.
   */
  static <T> PathNode<T> root() {
    return new PathNode<>(null, null, null);
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    toString(b);
    return b.toString();
  }

  /**
   * Depth-first: each node appends its segment and a '/', and a leaf ends the line. A root with
   * child a, whose children are b and c, prints /a/b/ and then c/ on the next line, so a shared
   * prefix appears only once.
   */
  public void toString(StringBuilder b) {
    if (segment != null) {
      b.append(segment);
    }
    b.append('/');
    if (children.isEmpty()) {
      b.append("\n");
    } else {
      for (PathNode<T> child : children.values()) {
        child.toString(b);
      }
    }
  }
}
