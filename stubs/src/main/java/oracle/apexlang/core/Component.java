/*
 * Stand-in for the APEXlang compiler library: a component declared in a source file, its type,
 * name, place and parameters.
 */
package oracle.apexlang.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class Component {
    private final String typeId;
    private final String name;
    private final String filePath;
    private final int position;
    private final Map<String, ComponentParameter> parameters = new LinkedHashMap<>();

    public Component(String typeId, String name, String filePath, int position) {
        this.typeId = typeId;
        this.name = name;
        this.filePath = filePath;
        this.position = position;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getName() {
        return name;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getPosition() {
        return position;
    }

    public Map<String, ComponentParameter> getParameters() {
        return parameters;
    }
}
