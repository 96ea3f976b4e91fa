package oracle.dbtools.common.resources;

/**
 * A set of named resources; a name is a path whose segments are separated by {@code /}.
 */
public interface Resources {

    /**
     * @param name the name of a resource
     * @return the resource, or null when there is none of that name
     */
    Resource get(String name);
}
