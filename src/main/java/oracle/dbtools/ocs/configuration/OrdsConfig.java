package oracle.dbtools.ocs.configuration;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The instance configuration document: the global settings and the pools, with the entity tag
 * of the response that gave it.
 */
public class OrdsConfig implements OCIConfig {
    private GlobalConfig global;
    /**
     * Starts empty, so a document without pools gives an empty list. An explicit JSON null still
     * sets null, and validation reports it.
     */
    private List<PoolConfig> pools = List.of();
    /**
     * The entity tag is not part of the JSON, so it is neither read from nor written to the
     * document.
     */
    @JsonIgnore
    private String etag;

    /** @return the global settings */
    public GlobalConfig getGlobal() {
        return global;
    }

    /** @return the pools */
    public List<PoolConfig> getPools() {
        return pools;
    }

    /** @return the entity tag of the document, or null */
    @JsonIgnore
    public String getEtag() {
        return etag;
    }

    /** @param etag the entity tag of the document */
    @JsonIgnore
    public void setEtag(final String etag) {
        this.etag = etag;
    }
}
