/*
 * Stand-in for the APEXlang compiler library: what the compiler keeps between compilations of
 * an application: its files, the components found in them, and the files open in an editor.
 */
package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class APEXLangCompilerContext {
    private final Map<String, APEXAppFile> fileMap;
    private final List<Component> components = new ArrayList<>();
    private final Set<String> trackedFilePaths = new HashSet<>();

    public APEXLangCompilerContext() {
        this(new HashMap<>());
    }

    APEXLangCompilerContext(Map<String, APEXAppFile> fileMap) {
        this.fileMap = fileMap;
    }

    public Map<String, APEXAppFile> getFileMap() {
        return fileMap;
    }

    public void setTrackedFilePaths(Set<String> paths) {
        trackedFilePaths.clear();
        trackedFilePaths.addAll(paths);
    }

    public Set<String> getTrackedFilePaths() {
        return trackedFilePaths;
    }

    List<Component> components() {
        return components;
    }
}
