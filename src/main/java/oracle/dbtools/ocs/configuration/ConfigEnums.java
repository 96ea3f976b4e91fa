package oracle.dbtools.ocs.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The enumerated values of the instance configuration document, written by their names except
 * where a value says otherwise.
 */
public final class ConfigEnums {
    private ConfigEnums() {
    }

    /**
     * Where the REST service definitions of the pools are kept
     */
    public enum MetaDataSource {
        /** In the instance configuration document (the pools' API specs) */
        CLOUD,
        /** In the metadata schema of each database */
        DATABASE;

        /** @return the document's text of this value */
        public String getValue() {
            // The document's text is the constant's name, so renaming CLOUD or DATABASE changes
            // the text a document must contain to be read.
            return name();
        }
    }

    /**
     * Whether a feature of a pool is offered
     */
    public enum Status {
        /** Offered */
        ENABLED,
        /** Not offered */
        DISABLED
    }

    /**
     * What an automatic API on a table or view allows
     */
    public enum Operation {
        /** Queries */
        READ,
        /** Inserts, updates and deletes */
        WRITE
    }

    /**
     * An HTTP authentication scheme an API accepts; the names are those of
     * {@code HTTPAuthenticationScheme}
     */
    public enum AuthType {
        /** HTTP Basic authentication */
        BASIC,
        /** Bearer tokens */
        BEARER
    }

    /**
     * The kind of database object an automatic API serves; its value is the data dictionary's
     * name of the kind
     */
    public enum DatabaseObjectType {
        /** A table */
        TABLE("TABLE"),
        /** A view */
        VIEW("VIEW"),
        /** A materialized view */
        MVIEW("MATERIALIZED VIEW"),
        /** A JSON-relational duality view */
        DUALITYVIEW("DUALITY VIEW"),
        /** A function */
        FUNCTION("FUNCTION"),
        /** A procedure */
        PROCEDURE("PROCEDURE"),
        /** A package */
        PACKAGE("PACKAGE");

        private final String value;

        DatabaseObjectType(final String value) {
            this.value = value;
        }

        /** @return the document's text of this value */
        @JsonValue
        public String getValue() {
            return value;
        }

        /**
         * @param text the value or the name, in any case
         * @return the kind
         * @throws IllegalArgumentException if the text names no kind
         */
        @JsonCreator
        public static DatabaseObjectType forValue(final String text) {
            // No constant's value equals another constant's name, so the order of values() never
            // decides the match.
            for (final DatabaseObjectType type : values()) {
                // Either form is accepted in any case: "materialized view" and "MVIEW" both read
                // as MVIEW, but writing always gives the value, "MATERIALIZED VIEW".
                if (type.value.equalsIgnoreCase(text) || type.name().equalsIgnoreCase(text)) {
                    return type;
                }
            }
            // A null text matches nothing, because equalsIgnoreCase is false for null, and so ends
            // here.
            throw new IllegalArgumentException("Not a database object type: " + text);
        }
    }
}
