package oracle.ml;

import java.util.Arrays;

import oracle.json.util.ByteArray;

/**
 * A logical session of a client, named by the UUID in the command's lsid.
 */
public class MongoSession {

    private final byte[] sessionId;
    private final String sessionKey;

    public MongoSession(byte[] uuid) {
        this.sessionId = uuid;
        // The key is computed once; equal id bytes always give the same hex key.
        this.sessionKey = ByteArray.rawToHex(uuid);
    }

    /**
     * The hex form of the session id, used as the key of the server's transaction table.
     */
    public String getSessionKey() {
        return sessionKey;
    }

    public byte[] getSessionId() {
        return sessionId;
    }

    /**
     * Compares the id bytes by content, not by array identity.
     */
    public boolean equals(MongoSession other) {
        return other != null && Arrays.equals(sessionId, other.sessionId);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MongoSession && equals((MongoSession) other);
    }

    @Override
    public int hashCode() {
        // Hashing the hex key agrees with equals, since equal id bytes give equal keys.
        return sessionKey.hashCode();
    }
}
