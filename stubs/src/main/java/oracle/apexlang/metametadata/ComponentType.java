/*
 * Stand-in for the APEXlang compiler library: a kind of component, the component type it sits
 * in and the properties it may set.
 */
package oracle.apexlang.metametadata;

import java.util.Map;

public class ComponentType {
    /** The component type a component of this type sits in */
    public static class Parent {
        private final String componentTypeId;

        public Parent(String componentTypeId) {
            this.componentTypeId = componentTypeId;
        }

        public String getComponentTypeId() {
            return componentTypeId;
        }
    }

    private final String id;
    private final Parent parent;
    private final Map<String, Property> properties;

    public ComponentType(String id, Parent parent, Map<String, Property> properties) {
        this.id = id;
        this.parent = parent;
        this.properties = properties;
    }

    public String getId() {
        return id;
    }

    public Parent getParent() {
        return parent;
    }

    public Map<String, Property> getProperties() {
        return properties;
    }
}
