package oracle.dbtools.common.config.db;

import java.util.Map;

/**
 * The host name to database service name mapping of a pool: a request arriving for a host may
 * only use the service its host is mapped to.
 */
public final class HostsToServiceName {
    private final boolean fileExists;
    private final Map<String, String> mapping;

    /**
     * @param fileExists whether the mapping file is present
     * @param mapping host names to service names, null when the file is absent
     */
    public HostsToServiceName(final boolean fileExists, final Map<String, String> mapping) {
        // Whether the file exists is not tied to the mapping; a caller may pass true with a null
        // mapping.
        this.fileExists = fileExists;
        // An unmodifiable copy, so later changes to the given map do not show here; a null key or
        // value throws NullPointerException.
        this.mapping = mapping == null ? null : Map.copyOf(mapping);
    }

    /**
     * Whether the mapping file is present
     * @return true when present
     */
    public boolean hostServiceNameFileExist() {
        return fileExists;
    }

    /**
     * The mapping of host names to service names
     * @return the mapping, null when the file is absent
     */
    public Map<String, String> mapping() {
        return mapping;
    }
}
