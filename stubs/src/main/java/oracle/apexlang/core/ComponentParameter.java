/*
 * Stand-in for the APEXlang compiler library: the value a component gives one of its
 * properties.
 */
package oracle.apexlang.core;

public class ComponentParameter {
    private final Component component;
    private final String value;

    public ComponentParameter(Component component, String value) {
        this.component = component;
        this.value = value;
    }

    public Component getComponent() {
        return component;
    }

    public String getValue() {
        return value;
    }
}
