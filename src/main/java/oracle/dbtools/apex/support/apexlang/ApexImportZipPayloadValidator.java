/*
 * Rejects ZIP uploads that exceed a limit given in megabytes, throwing BadRequestException with a
 * "payload" reason and a translatable message naming the archive, the offending byte count and the
 * limit. One check compares the buffered compressed size directly. The other decompresses every
 * file entry, sums the bytes produced, and stops at the first chunk that takes the total past the
 * limit. Both turn the limit into bytes with the same helper.
 */
package oracle.dbtools.apex.support.apexlang;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.apex.support.ApexSupportMessages;
import oracle.dbtools.common.buffers.BufferHandle;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

public final class ApexImportZipPayloadValidator {

    private static final long BYTES_PER_MEGABYTE = 1024L * 1024L;

    private ApexImportZipPayloadValidator() {
    }

    public static void validateCompressedPayloadSize(BufferHandle zipPayload,
                                                     long maxPayloadMegabytes,
                                                     String archiveName) throws IOException {
        validateCompressedPayloadSize(zipPayload.size(), maxPayloadMegabytes, archiveName);
    }

    public static void validateCompressedPayloadSize(long actualPayloadBytes,
                                                     long maxPayloadMegabytes,
                                                     String archiveName) {
        // A limit of 30 gives 31,457,280 bytes; a payload of exactly that size passes, because
        // only a strictly larger one fails.
        long maxPayloadBytes = maxPayloadMegabytesToBytes(maxPayloadMegabytes);
        if (actualPayloadBytes > maxPayloadBytes) {
            throw new BadRequestException(new Reason[]{Reason.reason("payload",
                    ApexSupportMessages.from("ApexImportZipPayloadTooLarge",
                            archiveName,
                            Long.toString(actualPayloadBytes),
                            Long.toString(maxPayloadMegabytes)))});
        }
    }

    public static void validateUncompressedPayloadSize(BufferHandle zipPayload,
                                                       long maxPayloadMegabytes,
                                                       String archiveName) throws IOException {
        long maxPayloadBytes = maxPayloadMegabytesToBytes(maxPayloadMegabytes);
        long totalUncompressedBytes = 0L;
        // Entry data is pulled in 8 KB chunks, so the check never holds a whole decompressed entry
        // in memory.
        byte[] buffer = new byte[8192];
        try (InputStream payloadStream = zipPayload.getStream();
             ZipInputStream zipStream = new ZipInputStream(payloadStream)) {
            ZipEntry entry;
            while ((entry = zipStream.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                int bytesRead;
                // read returns -1 at the end of the current entry, and then getNextEntry moves on.
                // The total keeps growing across entries, so the limit applies to the archive as a
                // whole rather than to each file.
                while ((bytesRead = zipStream.read(buffer)) != -1) {
                    // Stops the addition below from wrapping past Long.MAX_VALUE; in that case the
                    // message reports Long.MAX_VALUE as the size.
                    if (bytesRead > 0 && totalUncompressedBytes > Long.MAX_VALUE - bytesRead) {
                        throw new BadRequestException(new Reason[]{
                                Reason.reason("payload",
                                        ApexSupportMessages.from("ApexImportZipUncompressedTooLarge",
                                                archiveName,
                                                Long.toString(Long.MAX_VALUE),
                                                Long.toString(maxPayloadMegabytes)))
                        });
                    }
                    totalUncompressedBytes += bytesRead;
                    // Checked after every chunk, so decompression stops as soon as the running
                    // total exceeds the limit, and the rest of the archive is not read.
                    if (totalUncompressedBytes > maxPayloadBytes) {
                        throw new BadRequestException(new Reason[]{
                                Reason.reason("payload",
                                        ApexSupportMessages.from("ApexImportZipUncompressedTooLarge",
                                                archiveName,
                                                Long.toString(totalUncompressedBytes),
                                                Long.toString(maxPayloadMegabytes)))
                        });
                    }
                }
            }
        }
    }

    private static long maxPayloadMegabytesToBytes(long maxPayloadMegabytes) {
        return maxPayloadMegabytes * BYTES_PER_MEGABYTE;
    }
}
