/*
 * Stand-in for the APEXlang compiler library: a property a component type may set.
 */
package oracle.apexlang.metametadata;

public class Property {
    private final String id;

    public Property(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
