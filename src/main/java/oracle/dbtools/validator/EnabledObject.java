package oracle.dbtools.validator;

/**
 * A REST enabled object named by a GraphQL query.
 */
public class EnabledObject {

    private final String name;

    /**
     * Package-private, so objects are made only in this package, as Validator does.
     */
    EnabledObject(final String name) {
        this.name = name;
    }

    /**
     * @return the name of the object
     */
    public String getName() {
        return name;
    }

    /**
     * @return the name of the object, as messages show it
     */
    @Override
    public String toString() {
        return name;
    }
}
