package oracle.dbtools.extension.apex.core.apexlang;

import java.util.ArrayList;
import java.util.List;

/**
 * A deployment setting that is applied to the database's APEX install session (through the
 * {@code apex_application_install} package) before an application is installed.
 */
public enum APEXSessionProperty {
    /** The application's alias */
    ALIAS("app.alias", "set_application_alias"),
    /** The application's name */
    NAME("app.name", "set_application_name"),
    /** The schema the application parses as */
    SCHEMA("schema", "set_schema");

    /**
     * Both the setting's name in the deployment file and its key in the deployment info map.
     */
    private final String key;
    /**
     * The name of an apex_application_install procedure taking one argument; it is pasted into the
     * block, not bound.
     */
    private final String setter;

    APEXSessionProperty(String key, String setter) {
        this.key = key;
        this.setter = setter;
    }

    /**
     * @param deploymentFileProperties the deployment settings a compiler applies
     * @return those that are applied to the install session
     */
    public static List<APEXSessionProperty> getAPEXSessionProperties(List<String> deploymentFileProperties) {
        // The result follows declaration order (ALIAS, NAME, SCHEMA), not the input's order. A
        // repeated key adds nothing, and an empty input gives an empty list.
        final List<APEXSessionProperty> properties = new ArrayList<>();
        for (APEXSessionProperty property : values()) {
            if (deploymentFileProperties.contains(property.key)) {
                properties.add(property);
            }
        }
        return properties;
    }

    /**
     * @return the deployment setting's name, the key of its value in the deployment information
     */
    public String getDeploymentInfoMapKey() {
        return key;
    }

    /**
     * @return the block that applies a value to the install session, with one bind for the value
     */
    public String setterCall() {
        // For example, SCHEMA gives "begin apex_application_install.set_schema(?); end;".
        return "begin apex_application_install." + setter + "(?); end;";
    }
}
