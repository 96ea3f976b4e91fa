/*
 * Two settings that decide whether a Service-Worker-Allowed response header may pass.
 */
package oracle.dbtools.http.secure;

public enum ServiceWorkerAllowedPolicy {
    OFF,
    ANY
}
