package oracle.dbtools.ocs.configuration;

import java.util.Date;

/**
 * What every section of the instance configuration document has: its key, display name and the
 * time it was last updated (ISO-8601 in the document).
 */
public abstract class BaseConfig {
    /**
     * No setters: the mapper fills these fields by the names of their getters, so renaming a
     * getter renames the property the document must carry.
     */
    private String key;
    private String displayName;
    private Date timeUpdated;

    /** @return the key, or null */
    public String getKey() {
        return key;
    }

    /** @return the display name, or null */
    public String getDisplayName() {
        return displayName;
    }

    /** @return when the section was last updated, or null */
    public Date getTimeUpdated() {
        return timeUpdated;
    }
}
