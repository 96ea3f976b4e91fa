package oracle.dbtools.plugin.api.conf;

/**
 * The host a configuration was resolved for.
 */
public interface HostContext {
    /**
     * The host name
     * @return the host
     */
    String host();
}
