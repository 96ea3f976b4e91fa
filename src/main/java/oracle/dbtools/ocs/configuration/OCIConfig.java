package oracle.dbtools.ocs.configuration;

/**
 * A document of the OCI configuration service.
 */
public interface OCIConfig {
}
