package oracle.dbtools.dispatch;

/**
 * Kinds of resources a request can be dispatched to, from the weakest to the strongest claim: when
 * two resources can take a request, the later kind wins.
 */
public enum DispatchableResourceType {
    /** A built-in resource whose routes are expected to overlap other routes */
    BUILT_IN_OVERLAPPING_RESOURCE,
    /** A resource that a user defined or enabled, such as a PL/SQL procedure */
    USER_ENABLED_RESOURCE,
    /** A built-in resource */
    BUILT_IN_RESOURCE
}
