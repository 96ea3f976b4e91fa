/*
 * Immutable list of exported files, copied on construction so later changes to the caller's list
 * are not seen.
 */
package oracle.dbtools.extension.apex.api;

import java.util.List;

/**
 * Exported file descriptors.
 */
public final class ApexExportResult {

    private final List<ApexExportFile> files;

    public ApexExportResult(List<ApexExportFile> files) {
        this.files = List.copyOf( files );
    }

    public List<ApexExportFile> getFiles() {
        return files;
    }

}
