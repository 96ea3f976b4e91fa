/*
 * Stand-in for the data modeler's loader of its metadata files: only the switch that tells it it
 * runs in the web workspace.
 */
package oracle.dbtools.crest.model.metadata;

public final class MetaFileLoader {
    /** True when the modeler runs in the web workspace. */
    public static boolean DMWEB;

    private MetaFileLoader() {
    }
}
