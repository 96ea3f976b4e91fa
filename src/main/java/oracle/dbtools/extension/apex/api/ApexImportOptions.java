/*
 * Immutable settings for importing an APEXlang deployment, created through the nested Builder and
 * copied field by field at build. Paths are made absolute and normalised when they are set, and
 * the retained export count is checked to be non-negative at that point. build adds no cross-field
 * checks, so any value never set keeps its builder default.
 */
package oracle.dbtools.extension.apex.api;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;

/**
 * Options for importing an APEXlang deployment through the Java API.
 *
 * <p>The deployment file is normalised to an absolute path. Mutable collections
 * supplied to the builder are copied.</p>
 */
public final class ApexImportOptions {

    private final Path deploymentFile;
    private final boolean exportBeforeImport;
    private final int numberOfExportsToRetain;
    private final Path exportDirectory;
    private final boolean maintainAuxiliaryFiles;
    /**
     * Null when filesToImport was never called, since its setter rejects null; otherwise an
     * unmodifiable set.
     */
    private final Set<String> filesToImport;
    private final BigDecimal workspaceId;
    private final BigDecimal applicationId;

    private ApexImportOptions(Builder builder) {
        deploymentFile = builder.deploymentFile;
        exportBeforeImport = builder.exportBeforeImport;
        numberOfExportsToRetain = builder.numberOfExportsToRetain;
        exportDirectory = builder.exportDirectory;
        maintainAuxiliaryFiles = builder.maintainAuxiliaryFiles;
        // The null test is needed because Set.copyOf throws on null, and it keeps an unset file
        // list null rather than empty.
        filesToImport = builder.filesToImport == null ? null : Set.copyOf( builder.filesToImport );
        workspaceId = builder.workspaceId;
        applicationId = builder.applicationId;
    }

    /**
     * Create a new import options builder.
     *
     * @return builder with Java API defaults
     */
    public static Builder builder() {
        return new Builder();
    }

    public Path getDeploymentFile() {
        return deploymentFile;
    }

    public boolean isExportBeforeImport() {
        return exportBeforeImport;
    }

    public int getNumberOfExportsToRetain() {
        return numberOfExportsToRetain;
    }

    public Path getExportDirectory() {
        return exportDirectory;
    }

    public boolean isMaintainAuxiliaryFiles() {
        return maintainAuxiliaryFiles;
    }

    public Set<String> getFilesToImport() {
        return filesToImport;
    }

    public BigDecimal getWorkspaceId() {
        return workspaceId;
    }

    public BigDecimal getApplicationId() {
        return applicationId;
    }

    /**
     * Builder for {@link ApexImportOptions}.
     */
    public static final class Builder {
        private Path deploymentFile;
        private boolean exportBeforeImport;
        private int numberOfExportsToRetain;
        private Path exportDirectory;
        /**
         * Auxiliary files are maintained by default; every other flag starts false, the retain
         * count at zero, and the ids and paths null.
         */
        private boolean maintainAuxiliaryFiles = true;
        private Set<String> filesToImport;
        private BigDecimal workspaceId;
        private BigDecimal applicationId;

        private Builder() {
        }

        public Builder deploymentFile(Path value) {
            deploymentFile = value == null ? null : value.toAbsolutePath().normalize();
            return this;
        }

        public Builder exportBeforeImport(boolean value) {
            exportBeforeImport = value;
            return this;
        }

        /**
         * Zero is allowed and is also the default; only negatives, e.g. -1, throw
         * IllegalArgumentException.
         */
        public Builder numberOfExportsToRetain(int value) {
            if( value < 0 ) {
                throw new IllegalArgumentException( "numberOfExportsToRetain must not be negative" );
            }
            numberOfExportsToRetain = value;
            return this;
        }

        public Builder exportDirectory(Path value) {
            // Normalised the same way as the deployment file: a relative path resolves against the
            // working directory at this call, and null clears the value.
            exportDirectory = value == null ? null : value.toAbsolutePath().normalize();
            return this;
        }

        public Builder maintainAuxiliaryFiles(boolean value) {
            maintainAuxiliaryFiles = value;
            return this;
        }

        public Builder filesToImport(Set<String> value) {
            // Rejects a null set, and Set.copyOf throws NullPointerException for any null element.
            filesToImport = Set.copyOf( Objects.requireNonNull( value, "filesToImport" ) );
            return this;
        }

        /**
         * Identifiers are stored as given, with no range or scale check.
         */
        public Builder workspaceId(BigDecimal value) {
            workspaceId = value;
            return this;
        }

        public Builder applicationId(BigDecimal value) {
            applicationId = value;
            return this;
        }

        public ApexImportOptions build() {
            return new ApexImportOptions( this );
        }
    }
}
