package oracle.dbtools.rag.core.config;

import java.net.URI;
import java.util.Objects;

import com.oracle.bmc.auth.AbstractAuthenticationDetailsProvider;

/**
 * How a text is turned into a vector: the embedding model (a model name, or the OCID of a dedicated
 * endpoint), the compartment the request is made in, the serving type, the endpoint of the
 * embedding service and the key that signs the requests.
 */
public final class EmbeddingModelConfig {

    private final String modelName;
    private final String compartmentId;
    private final String servingType;
    private final URI endpoint;
    private final AbstractAuthenticationDetailsProvider authentication;

    /**
     * All five parts are required, and a null throws NullPointerException naming the parameter.
     * When the serving type is dedicated, the model name is sent as an endpoint id.
     */
    public EmbeddingModelConfig(final String modelName, final String compartmentId, final String servingType,
            final URI endpoint, final AbstractAuthenticationDetailsProvider authentication) {
        this.modelName = Objects.requireNonNull(modelName, "modelName");
        this.compartmentId = Objects.requireNonNull(compartmentId, "compartmentId");
        this.servingType = Objects.requireNonNull(servingType, "servingType");
        this.endpoint = Objects.requireNonNull(endpoint, "endpoint");
        this.authentication = Objects.requireNonNull(authentication, "authentication");
    }

    public String modelName() {
        return modelName;
    }

    public String compartmentId() {
        return compartmentId;
    }

    public String servingType() {
        return servingType;
    }

    public URI endpoint() {
        return endpoint;
    }

    /**
     * Supplies the key id and private key that sign each embedding request.
     */
    public AbstractAuthenticationDetailsProvider authentication() {
        return authentication;
    }
}
