/*
 * Stand-in for the APEXlang compiler library: a value given to the compiler for a deployment
 * setting, and where it came from.
 */
package oracle.apexlang.core;

public class DeploymentValue {
    public enum Type {
        DEPLOYMENT_FILE, APEX_INTERNAL
    }

    private final Object rawValue;
    private final Type type;

    public DeploymentValue(Object rawValue, Type type) {
        this.rawValue = rawValue;
        this.type = type;
    }

    public Object getRawValue() {
        return rawValue;
    }

    public Type getType() {
        return type;
    }
}
