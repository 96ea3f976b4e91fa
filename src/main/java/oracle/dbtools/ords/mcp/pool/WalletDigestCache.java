/*
 * Computes a Base64 SHA-256 digest of a wallet file and caches one result keyed by normalized
 * absolute path, file key, size and modification time. File attributes are read before and after
 * each content read. A digest is kept only when the two readings agree. A change during the read
 * causes a single re-read, and a second change throws IOException. All access goes through one
 * synchronized method, so the single cached entry needs no further locking.
 */
package oracle.dbtools.ords.mcp.pool;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Objects;

final class WalletDigestCache {
    /**
     * Counts total reads, so a digest call reads the content at most twice.
     */
    private static final int MAX_READ_ATTEMPTS = 2;

    private final WalletFileReader reader;
    /**
     * Holds a single entry, so digesting a different path replaces the previous result.
     */
    private CachedWalletDigest cachedDigest;

    WalletDigestCache() {
        // The default reader loads the whole file into memory before hashing.
        this(Files::readAllBytes);
    }

    WalletDigestCache(WalletFileReader reader) {
        this.reader = Objects.requireNonNull(reader, "reader");
    }

    synchronized String digest(String walletPath) throws IOException {
        // Normalizing makes relative paths and paths such as "a/../w.zip" map to the same cache
        // key.
        Path path = Path.of(walletPath).toAbsolutePath().normalize();
        WalletFileMetadata metadata = metadata(path);
        if (cachedDigest != null && cachedDigest.matches(path, metadata)) {
            return cachedDigest.digest;
        }

        // Trace: attributes m0, then a read, then m1. If m0 equals m1, the digest is cached with
        // m1. Otherwise m1 becomes the baseline, the file is read again and m2 is compared with
        // m1, and a mismatch there throws.
        for (int attempt = 0; attempt < MAX_READ_ATTEMPTS; attempt++) {
            byte[] content = reader.read(path);
            WalletFileMetadata updatedMetadata = metadata(path);
            if (metadata.equals(updatedMetadata)) {
                String digest = sha256(content);
                cachedDigest = new CachedWalletDigest(path, updatedMetadata, digest);
                return digest;
            }
            metadata = updatedMetadata;
        }
        throw new IOException("Wallet archive changed while it was being read");
    }

    /**
     * fileKey may be null on file systems that provide none, in which case equality rests on size
     * and modification time.
     */
    private static WalletFileMetadata metadata(Path path) throws IOException {
        BasicFileAttributes attributes =
                Files.readAttributes(path, BasicFileAttributes.class);
        return new WalletFileMetadata(
                attributes.fileKey(), attributes.size(), attributes.lastModifiedTime());
    }

    /**
     * SHA-256 is required on every Java platform, so the wrapped exception is only a formality of
     * the checked API.
     */
    private static String sha256(byte[] content) throws IOException {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(content));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("Unable to digest wallet archive", e);
        }
    }

    @FunctionalInterface
    interface WalletFileReader {
        byte[] read(Path path) throws IOException;
    }

    private record CachedWalletDigest(Path path, WalletFileMetadata metadata, String digest) {
        private boolean matches(Path candidatePath, WalletFileMetadata candidateMetadata) {
            return path.equals(candidatePath) && metadata.equals(candidateMetadata);
        }
    }

    /**
     * Record equality compares all three components.
     */
    private record WalletFileMetadata(Object fileKey, long size, FileTime lastModifiedTime) {
    }
}
