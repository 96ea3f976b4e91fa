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

    /**
     * The file that maps the host to its database services
     * @return the path, or null
     */
    java.nio.file.Path hostPath();
}
