package oracle.dbtools.common.headers;

/**
 * The version of an entity read over HTTP, as its entity tag ({@code ETag}) gives it; its
 * {@code toString()} is the tag.
 */
public interface HttpEntityVersion {
}
