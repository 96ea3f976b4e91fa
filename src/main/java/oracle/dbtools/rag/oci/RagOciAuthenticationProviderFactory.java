package oracle.dbtools.rag.oci;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.net.URI;

import com.oracle.bmc.auth.ConfigFileAuthenticationDetailsProvider;

import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rag.RagMessages;
import oracle.dbtools.rag.core.config.EmbeddingModelConfig;

/**
 * Builds the embedding configuration of the OCI Generative AI service: the API signing key and the
 * region come from the OCI configuration file profile ({@code oci.profile}, else DEFAULT), the
 * endpoint is the inference endpoint of that region.
 */
@Provides
public class RagOciAuthenticationProviderFactory {

    private static final String DEFAULT_PROFILE = "DEFAULT";

    private final String profile;

    @Inject
    public RagOciAuthenticationProviderFactory(@Optional @Named("oci.profile") final String profile) {
        // A non-blank name is used as given, without trimming.
        this.profile = profile == null || profile.isBlank() ? DEFAULT_PROFILE : profile;
    }

    /**
     * @param modelName the embedding model
     * @param compartmentId the compartment of the requests
     * @param servingType the serving type of the model
     * @return the configuration
     * @throws IllegalStateException when the OCI profile cannot be read
     */
    public EmbeddingModelConfig embeddingModelConfig(final String modelName, final String compartmentId,
            final String servingType) {
        final ConfigFileAuthenticationDetailsProvider authentication;
        try {
            // The configuration file is read on every call, so changes to it take effect on the
            // next request.
            authentication = new ConfigFileAuthenticationDetailsProvider(profile);
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException(RagMessages.format("RAG_OCI_PROFILE_UNAVAILABLE", profile, e.getMessage()), e);
        }
        // The host is built from the profile's region id between fixed parts, so each region gets
        // its own inference endpoint.
        final URI endpoint = URI.create("https://inference.generativeai." + authentication.getRegion() + ".oci.oraclecloud.com");
        return new EmbeddingModelConfig(modelName, compartmentId, servingType, endpoint, authentication);
    }
}
