/*
 * Immutable value holding one exported component: its suggested file name, its bytes, the
 * application and workspace identifiers and names, an alias and the path it was written to. The
 * byte array is copied on the way in and again on every read. Neither the caller that built the
 * object nor one that reads it can change the stored contents.
 */
package oracle.dbtools.extension.apex.api;

import java.nio.file.Path;
import java.util.Arrays;

/**
 * One generated APEX export component.
 *
 * <p>The byte contents are always available. APEX also assigns a suggested local
 * file name which may be used by an integration when writing to the working
 * directory.</p>
 */
public final class ApexExportFile {

    private final String fileName;
    private final byte[] contents;
    private final String applicationId;
    private final String workspaceId;
    private final String applicationName;
    private final String workspaceName;
    private final String alias;
    /**
     * Null when the export was not written to disk, as happens in ApexExporter when no output
     * directory is set.
     */
    private final Path writtenPath;

    public ApexExportFile(String fileName, byte[] contents, String applicationId, String workspaceId,
            String applicationName, String workspaceName, String alias, Path writtenPath) {
        this.fileName = fileName;
        this.contents = Arrays.copyOf( contents, contents.length );
        this.applicationId = applicationId;
        this.workspaceId = workspaceId;
        this.applicationName = applicationName;
        this.workspaceName = workspaceName;
        this.alias = alias;
        this.writtenPath = writtenPath;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getContents() {
        return Arrays.copyOf( contents, contents.length );
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getWorkspaceName() {
        return workspaceName;
    }

    public String getAlias() {
        return alias;
    }

    public Path getWrittenPath() {
        return writtenPath;
    }

}
