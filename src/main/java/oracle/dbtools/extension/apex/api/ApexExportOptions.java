/*
 * Immutable settings for one APEX application export, created only through the nested Builder,
 * whose fields start at the export defaults and whose chained setters each change one value. build
 * passes the builder to the private constructor, which copies every field and runs the two lists
 * through List.copyOf. Later builder calls therefore never change an options object already built.
 * ApexExporter turns each value into a command option, and also uses the output directory,
 * overwrite and force values to decide whether and where files are written.
 */
package oracle.dbtools.extension.apex.api;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

/**
 * Options for exporting an APEX application to files.
 */
public final class ApexExportOptions {

    /** Application source export. */
    public static final String APPLICATION_SOURCE = "APPLICATION_SOURCE";

    /** APEXlang export. */
    public static final String APEXLANG = "APEXLANG";

    /** SQL file export. */
    public static final String SQL = "SQL";

    /** No audit type. */
    public static final String AUDIT_TYPE_NULL = "NULL";

    /** Include supporting objects. */
    public static final String SUPPORTING_OBJECTS_YES = "Y";

    /**
     * The builder default holds one type, and its setter throws on an empty list.
     */
    private final List<String> exportTypes;
    private final boolean split;
    private final boolean skipExportDate;
    private final boolean exportPublicReports;
    private final boolean exportSavedReports;
    private final boolean exportInteractiveReportNotifications;
    private final boolean exportTranslations;
    private final boolean exportOriginalIds;
    private final boolean noSubscriptions;
    private final boolean exportComments;
    private final boolean disableComments;
    /**
     * A string flag, not a boolean; the builder default is SUPPORTING_OBJECTS_YES and the setter
     * rejects null.
     */
    private final String supportingObjects;
    private final boolean exportAclAssignments;
    /**
     * May be null, since the setter accepts null and the builder leaves it unset by default.
     */
    private final String components;
    private final String auditType;
    private final List<String> runtimeInstances;
    /**
     * When true, like force, lets ApexExporter replace files already in the output directory; both
     * are also passed on as command options.
     */
    private final boolean overwriteFiles;
    private final boolean force;
    private final boolean disableConsistency;
    /**
     * Absolute and normalised when set; null means results are kept in memory and no file is
     * written.
     */
    private final Path outputDirectory;

    private ApexExportOptions(Builder builder) {
        exportTypes = List.copyOf( builder.exportTypes );
        split = builder.split;
        skipExportDate = builder.skipExportDate;
        exportPublicReports = builder.exportPublicReports;
        exportSavedReports = builder.exportSavedReports;
        exportInteractiveReportNotifications = builder.exportInteractiveReportNotifications;
        exportTranslations = builder.exportTranslations;
        exportOriginalIds = builder.exportOriginalIds;
        noSubscriptions = builder.noSubscriptions;
        exportComments = builder.exportComments;
        disableComments = builder.disableComments;
        supportingObjects = builder.supportingObjects;
        exportAclAssignments = builder.exportAclAssignments;
        components = builder.components;
        auditType = builder.auditType;
        runtimeInstances = List.copyOf( builder.runtimeInstances );
        overwriteFiles = builder.overwriteFiles;
        force = builder.force;
        disableConsistency = builder.disableConsistency;
        outputDirectory = builder.outputDirectory;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<String> getExportTypes() {
        return exportTypes;
    }

    public boolean isSplit() {
        return split;
    }

    public boolean isSkipExportDate() {
        return skipExportDate;
    }

    public boolean isExportPublicReports() {
        return exportPublicReports;
    }

    public boolean isExportSavedReports() {
        return exportSavedReports;
    }

    public boolean isExportInteractiveReportNotifications() {
        return exportInteractiveReportNotifications;
    }

    public boolean isExportTranslations() {
        return exportTranslations;
    }

    public boolean isExportOriginalIds() {
        return exportOriginalIds;
    }

    public boolean isNoSubscriptions() {
        return noSubscriptions;
    }

    public boolean isExportComments() {
        return exportComments;
    }

    public boolean isDisableComments() {
        return disableComments;
    }

    public String getSupportingObjects() {
        return supportingObjects;
    }

    public boolean isExportAclAssignments() {
        return exportAclAssignments;
    }

    public String getComponents() {
        return components;
    }

    public String getAuditType() {
        return auditType;
    }

    public List<String> getRuntimeInstances() {
        return runtimeInstances;
    }

    public boolean isOverwriteFiles() {
        return overwriteFiles;
    }

    public boolean isForce() {
        return force;
    }

    public boolean isDisableConsistency() {
        return disableConsistency;
    }

    public Path getOutputDirectory() {
        return outputDirectory;
    }

    /**
     * Collects option values before build; each setter returns this so calls can be chained, and
     * one builder can build several options objects.
     */
    public static final class Builder {

        /**
         * Defaults: a single application-source export, supporting objects set to "Y", audit type
         * and runtime instances set to the string "NULL", every boolean false, and no components
         * or output directory.
         */
        private List<String> exportTypes = List.of( APPLICATION_SOURCE );
        private boolean split;
        private boolean skipExportDate;
        private boolean exportPublicReports;
        private boolean exportSavedReports;
        private boolean exportInteractiveReportNotifications;
        private boolean exportTranslations;
        private boolean exportOriginalIds;
        private boolean noSubscriptions;
        private boolean exportComments;
        private boolean disableComments;
        private String supportingObjects = SUPPORTING_OBJECTS_YES;
        private boolean exportAclAssignments;
        private String components;
        private String auditType = AUDIT_TYPE_NULL;
        private List<String> runtimeInstances = List.of( "NULL" );
        private boolean overwriteFiles;
        private boolean force;
        private boolean disableConsistency;
        private Path outputDirectory;

        private Builder() {
        }

        public Builder exportTypes(List<String> value) {
            // The null check runs before the copy so a missing list reports the parameter name;
            // List.copyOf also throws NullPointerException for any null element.
            exportTypes = List.copyOf( Objects.requireNonNull( value, "exportTypes" ) );
            // An empty list is rejected, e.g. exportTypes(List.of()) throws
            // IllegalArgumentException, while List.of(APEXLANG, SQL) requests both types.
            if( exportTypes.isEmpty() ) {
                throw new IllegalArgumentException( "At least one export type is required" );
            }
            return this;
        }

        public Builder split(boolean value) {
            split = value;
            return this;
        }

        public Builder skipExportDate(boolean value) {
            skipExportDate = value;
            return this;
        }

        public Builder exportPublicReports(boolean value) {
            exportPublicReports = value;
            return this;
        }

        public Builder exportSavedReports(boolean value) {
            exportSavedReports = value;
            return this;
        }

        public Builder exportInteractiveReportNotifications(boolean value) {
            exportInteractiveReportNotifications = value;
            return this;
        }

        public Builder exportTranslations(boolean value) {
            exportTranslations = value;
            return this;
        }

        public Builder exportOriginalIds(boolean value) {
            exportOriginalIds = value;
            return this;
        }

        public Builder noSubscriptions(boolean value) {
            noSubscriptions = value;
            return this;
        }

        public Builder exportComments(boolean value) {
            exportComments = value;
            return this;
        }

        public Builder disableComments(boolean value) {
            disableComments = value;
            return this;
        }

        public Builder supportingObjects(String value) {
            // Null is rejected here rather than at build time, so the field always holds a string.
            supportingObjects = Objects.requireNonNull( value, "supportingObjects" );
            return this;
        }

        public Builder exportAclAssignments(boolean value) {
            exportAclAssignments = value;
            return this;
        }

        /**
         * No check here: passing null clears an earlier component selection.
         */
        public Builder components(String value) {
            components = value;
            return this;
        }

        public Builder auditType(String value) {
            auditType = Objects.requireNonNull( value, "auditType" );
            return this;
        }

        public Builder runtimeInstances(List<String> value) {
            // Unlike exportTypes, an empty list is accepted here.
            runtimeInstances = List.copyOf( Objects.requireNonNull( value, "runtimeInstances" ) );
            return this;
        }

        public Builder overwriteFiles(boolean value) {
            overwriteFiles = value;
            return this;
        }

        public Builder force(boolean value) {
            force = value;
            return this;
        }

        public Builder disableConsistency(boolean value) {
            disableConsistency = value;
            return this;
        }

        public Builder outputDirectory(Path value) {
            // Resolved against the current working directory at this call, not at build or export
            // time; for example a relative out/../exp becomes <cwd>/exp. Null clears the value.
            outputDirectory = value == null ? null : value.toAbsolutePath().normalize();
            return this;
        }

        /**
         * Adds no checks of its own; validation happens only in the setters.
         */
        public ApexExportOptions build() {
            return new ApexExportOptions( this );
        }
    }

}
