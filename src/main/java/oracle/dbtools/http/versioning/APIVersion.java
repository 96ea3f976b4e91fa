package oracle.dbtools.http.versioning;

/**
 * A version of an API.
 */
public interface APIVersion {
}
