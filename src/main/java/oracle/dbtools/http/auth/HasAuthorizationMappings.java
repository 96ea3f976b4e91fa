package oracle.dbtools.http.auth;

/**
 * A source of authorization constraints that maps request paths to privileges; it is asked before
 * the other sources.
 */
public interface HasAuthorizationMappings extends HasAuthorization {
}
