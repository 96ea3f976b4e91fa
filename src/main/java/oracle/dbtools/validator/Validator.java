package oracle.dbtools.validator;

import java.util.LinkedHashMap;
import java.util.Map;

import org.graalvm.polyglot.HostAccess;

/**
 * The REST enabled objects that a GraphQL query names and that the schema it ran against does not
 * hold. The GraphQL engine script adds them; the query has errors when there is any.
 */
public class Validator {

    private final Map<String, EnabledObject> enabledObjects = new LinkedHashMap<>();

    /**
     * @param name the name of an object the query names and the schema does not hold
     */
    @HostAccess.Export
    public void addMissingEnabledObject(final String name) {
        // Keyed by name, so a name added twice keeps one entry. A LinkedHashMap re-put keeps that
        // entry at its first position.
        enabledObjects.put(name, new EnabledObject(name));
    }

    /**
     * @return true when an object is missing
     */
    public boolean hasErrors() {
        return !enabledObjects.isEmpty();
    }

    /**
     * @return the missing objects by name, in the order they were added
     */
    public Map<String, EnabledObject> getEnabledObjects() {
        // Returns the live map, not a copy, so changes made through it affect hasErrors.
        return enabledObjects;
    }
}
