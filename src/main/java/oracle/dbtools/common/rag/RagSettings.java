/*
 * Defines the configuration keys for the RAG feature and registers a ConfigurationSetting for each
 * key. Each setting is a @Named private static field in a @Provides class, and each is built as
 * global with status UNDOCUMENTED.
 */
package oracle.dbtools.common.rag;

import jakarta.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.ConfigurationStatus;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public abstract class RagSettings {

    // Enable/Disable
    public static final String ENABLED = "ai.rag.enabled";

    // Embedding Profile
    public static final String PROFILE_EMBEDDING_MODEL_NAME = "ai.rag.profile.embeddingModelName";
    public static final String PROFILE_EMBEDDING_PROVIDER = "ai.rag.profile.embeddingProvider";
    public static final String PROFILE_COMPARTMENT_ID = "ai.rag.profile.compartmentId";
    public static final String PROFILE_SERVING_TYPE = "ai.rag.profile.servingType";

    // Constraints
    public static final String UPLOAD_MAX_BYTES = "ai.rag.upload.maxBytes";

    // Defaults
    public static final String DEFAULT_PROFILE_SERVING_TYPE = "on-demand";

    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes, the upload size limit when ai.rag.upload.maxBytes is
     * not set.
     */
    public static final long DEFAULT_UPLOAD_MAX_BYTES = 50L * 1024L * 1024L;

    private RagSettings() {
    }

    @Named(ENABLED)
    private static final ConfigurationSetting _ENABLED = ConfigurationSetting.setting(false).modify().global(true).status(ConfigurationStatus.UNDOCUMENTED).build();

    @Named(PROFILE_EMBEDDING_MODEL_NAME)
    private static final ConfigurationSetting _PROFILE_EMBEDDING_MODEL_NAME = ConfigurationSetting.setting().global(true).status(ConfigurationStatus.UNDOCUMENTED).build();

    @Named(PROFILE_EMBEDDING_PROVIDER)
    private static final ConfigurationSetting _PROFILE_EMBEDDING_PROVIDER = ConfigurationSetting.setting().global(true).status(ConfigurationStatus.UNDOCUMENTED).build();
    @Named(PROFILE_COMPARTMENT_ID)
    private static final ConfigurationSetting _PROFILE_COMPARTMENT_ID = ConfigurationSetting.setting().global(true).status(ConfigurationStatus.UNDOCUMENTED).build();

    @Named(PROFILE_SERVING_TYPE)
    private static final ConfigurationSetting _PROFILE_SERVING_TYPE = ConfigurationSetting.setting(RagSettings.DEFAULT_PROFILE_SERVING_TYPE).modify().global(true).status(ConfigurationStatus.UNDOCUMENTED).build();

    @Named(UPLOAD_MAX_BYTES)
    private static final ConfigurationSetting _UPLOAD_MAX_BYTES = ConfigurationSetting.setting(Long.toString(DEFAULT_UPLOAD_MAX_BYTES)).modify().global(true).status(ConfigurationStatus.UNDOCUMENTED).build();

}
