/*
 * Stand-in for the APEXlang compiler library: the model of an application that a compiler
 * version knows (component types and properties) and the build it belongs to. The stand-in knows no
 * component types: it accepts any type found in the sources.
 */
package oracle.apexlang.metametadata;

import java.util.Collections;
import java.util.Map;

public class Metametadata {
    private final String buildID;

    public Metametadata(String buildID) {
        this.buildID = buildID;
    }

    public Map<String, ComponentType> getComponentTypes() {
        return Collections.emptyMap();
    }

    public Map<String, Property> getProperties() {
        return Collections.emptyMap();
    }

    public String getBuildID() {
        return buildID;
    }
}
