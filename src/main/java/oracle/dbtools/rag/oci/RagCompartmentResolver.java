package oracle.dbtools.rag.oci;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import oracle.dbtools.common.rag.RagSettings;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rag.RagMessages;

/**
 * The OCI compartment that embedding requests are made (and billed) in: the one the RAG profile
 * names ({@code ai.rag.profile.compartmentId}).
 */
@Provides
public class RagCompartmentResolver {

    private final String compartmentId;

    @Inject
    public RagCompartmentResolver(@Optional @Named(RagSettings.PROFILE_COMPARTMENT_ID) final String compartmentId) {
        // Blank counts as unset. The failure is deferred to resolveEffectiveCompartmentId, so
        // construction never fails.
        this.compartmentId = compartmentId == null || compartmentId.isBlank() ? null : compartmentId.trim();
    }

    /**
     * @return the OCID of the compartment
     * @throws IllegalStateException when the profile names none
     */
    public String resolveEffectiveCompartmentId() {
        // Checked on each call, so a server without a compartment setting can still create this
        // object.
        if (compartmentId == null) {
            throw new IllegalStateException(RagMessages.format("RAG_COMPARTMENT_REQUIRED"));
        }
        return compartmentId;
    }
}
