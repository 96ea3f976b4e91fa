/*
 * Holds one row of user properties as an immutable value, filled in through a Builder and fixed by
 * build(). Only key, value and visibility have accessors. The other fields can be seen only
 * through toString, which shows every field except the value.
 */
package oracle.dbtools.common.config.db;

import java.util.Date;

/**
 * A row of {@code ords_metadata.user_ords_properties}: a setting a schema overrides, and who set it when.
 */
public final class UserOrdsProperty {
    private final String key;
    private final String value;
    private final String comments;
    private final String createdBy;
    private final Date createdOn;
    private final String scope;
    private final String updatedBy;
    private final Date updatedOn;
    private final String visibility;

    /**
     * Copies each builder field once, so later calls on the builder do not change this object.
     */
    private UserOrdsProperty(final Builder b) {
        this.key = b.key;
        this.value = b.value;
        this.comments = b.comments;
        this.createdBy = b.createdBy;
        this.createdOn = b.createdOn;
        this.scope = b.scope;
        this.updatedBy = b.updatedBy;
        this.updatedOn = b.updatedOn;
        this.visibility = b.visibility;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String key() {
        return key;
    }

    public String value() {
        return value;
    }

    /**
     * Who may see the setting, {@code PUBLIC} or {@code PRIVATE}
     * @return the visibility
     */
    public String visibility() {
        return visibility;
    }

    @Override
    public String toString() {
        // Lists every field except value.
        return "UserOrdsProperty [key=" + key + ", scope=" + scope + ", visibility=" + visibility + ", comments=" + comments
                + ", createdBy=" + createdBy + ", createdOn=" + createdOn + ", updatedBy=" + updatedBy + ", updatedOn="
                + updatedOn + "]";
    }

    /**
     * Builds a {@link UserOrdsProperty}.
     */
    public static final class Builder {
        private String key;
        private String value;
        private String comments;
        private String createdBy;
        private Date createdOn;
        private String scope;
        private String updatedBy;
        private Date updatedOn;
        private String visibility;

        /**
         * Each setter returns the builder for chaining. Calling a setter twice keeps the last
         * value.
         */
        public Builder key(final String key) {
            this.key = key;
            return this;
        }

        public Builder value(final String value) {
            this.value = value;
            return this;
        }

        public Builder comments(final String comments) {
            this.comments = comments;
            return this;
        }

        public Builder createdBy(final String createdBy) {
            this.createdBy = createdBy;
            return this;
        }

        public Builder createdOn(final Date createdOn) {
            this.createdOn = createdOn;
            return this;
        }

        public Builder scope(final String scope) {
            this.scope = scope;
            return this;
        }

        public Builder updatedBy(final String updatedBy) {
            this.updatedBy = updatedBy;
            return this;
        }

        public Builder updatedOn(final Date updatedOn) {
            this.updatedOn = updatedOn;
            return this;
        }

        public Builder visibility(final String visibility) {
            this.visibility = visibility;
            return this;
        }

        /**
         * Performs no checks, so any field that was never set stays null. The same builder can
         * build more instances, each with the fields as they stand at that call.
         */
        public UserOrdsProperty build() {
            return new UserOrdsProperty(this);
        }
    }
}
