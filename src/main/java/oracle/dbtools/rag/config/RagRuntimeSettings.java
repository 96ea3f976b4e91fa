package oracle.dbtools.rag.config;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Locale;

import oracle.dbtools.common.rag.RagSettings;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rag.RagMessages;

/**
 * The RAG settings of the server ({@link RagSettings}): whether RAG is enabled and the embedding
 * profile (model, provider, serving type) that turns a prompt into a vector.
 */
@Provides
public class RagRuntimeSettings {

    /** The embedding provider of the profile, the only one there is */
    public static final String OCI_PROVIDER = "oci";
    /** Serving type of models served on demand */
    public static final String ON_DEMAND = RagSettings.DEFAULT_PROFILE_SERVING_TYPE;
    /** Serving type of models on a dedicated cluster */
    public static final String DEDICATED = "dedicated";

    private final boolean enabled;
    private final String embeddingModelName;
    private final String embeddingProvider;
    private final String servingType;

    @Inject
    public RagRuntimeSettings(@Optional @Named(RagSettings.ENABLED) final Boolean enabled,
            @Optional @Named(RagSettings.PROFILE_EMBEDDING_MODEL_NAME) final String embeddingModelName,
            @Optional @Named(RagSettings.PROFILE_EMBEDDING_PROVIDER) final String embeddingProvider,
            @Optional @Named(RagSettings.PROFILE_SERVING_TYPE) final String servingType) {
        // An absent setting means disabled.
        this.enabled = Boolean.TRUE.equals(enabled);
        // Blank values count as unset; other values are trimmed.
        this.embeddingModelName = blankToNull(embeddingModelName);
        this.embeddingProvider = blankToNull(embeddingProvider);
        // Unset means on demand. Otherwise the value is trimmed and lowercased, so "Dedicated "
        // matches DEDICATED; anything else is kept and later rejected by requireValidProfile.
        this.servingType = blankToNull(servingType) == null ? ON_DEMAND : servingType.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * @return whether RAG is enabled ({@code ai.rag.enabled})
     */
    public boolean enabled() {
        return enabled;
    }

    /**
     * Checks the embedding profile
     * @throws IllegalStateException naming what the profile lacks
     */
    public void requireValidProfile() {
        // The checks run in this order, so only the first problem found is reported.
        if (embeddingModelName == null) {
            throw new IllegalStateException(RagMessages.format("RAG_EMBEDDING_MODEL_REQUIRED"));
        }
        // The provider may be unset. When it is set, it must be oci in any case.
        if (embeddingProvider != null && !OCI_PROVIDER.equalsIgnoreCase(embeddingProvider)) {
            throw new IllegalStateException(RagMessages.format("RAG_EMBEDDING_PROVIDER_UNSUPPORTED", embeddingProvider));
        }
        // servingType is never null here, because the constructor defaults it.
        if (!ON_DEMAND.equals(servingType) && !DEDICATED.equals(servingType)) {
            throw new IllegalStateException(RagMessages.format("RAG_SERVING_TYPE_UNSUPPORTED", servingType));
        }
    }

    /**
     * @return the embedding model: its name, or the OCID of its endpoint for a dedicated serving type
     */
    public String embeddingModelName() {
        return embeddingModelName;
    }

    /**
     * @return {@link #ON_DEMAND} or {@link #DEDICATED}
     */
    public String servingType() {
        return servingType;
    }

    private static String blankToNull(final String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }
}
