/*
 * Exposes server version, compatibility level, legacy UUID representation and preview permission.
 */
package oracle.ml;

import org.bson.UuidRepresentation;

public interface DatabaseSettings {
    MongoServerVersion getVersion();

    int getCompatibilityLevel();

    UuidRepresentation getLegacyUuidRepresentation();

    boolean allowPreview();
}
