/*
 * Scans an APEXLang ZIP once and records three facts: whether any entry has the APEXLang source
 * extension, the parsed deployment file under deployments/, and the mmdVersion string from
 * .apex/apexlang.json. analyze walks the entries in order, parses each matching file from the
 * current entry's bytes, and stops early once all three are known. The results are held in an
 * immutable instance. resolveMmdVersion lets callers fall back to the version reported by the
 * database when the archive carried none.
 */
package oracle.dbtools.apex.support.apexlang;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.extension.apex.core.apexlang.APEXLangDeploymentFile;
import oracle.dbtools.extension.apex.help.ApexMessages;
import oracle.dbtools.extension.apex.utility.APEXLangUtils;
import oracle.dbtools.extension.apex.utility.ApexUtil;

public final class ApexLangArchiveAnalysis {

    private final boolean containsApexLangSources;
    private final APEXLangDeploymentFile deploymentFile;
    private final String mmdVersion;

    private static final String MMD_VERSION_JSON_PROPERTY = "mmdVersion";

    private ApexLangArchiveAnalysis(boolean containsApexLangSources,
                                    APEXLangDeploymentFile deploymentFile,
                                    String mmdVersion) {
        this.containsApexLangSources = containsApexLangSources;
        this.deploymentFile = deploymentFile;
        this.mmdVersion = mmdVersion;
    }

    public static ApexLangArchiveAnalysis analyze(InputStream archive, String archiveName) throws IOException {
        return analyze(archive, archiveName, "default.json");
    }

    public static ApexLangArchiveAnalysis analyze(InputStream archive, String archiveName, String deploymentFileName)
            throws IOException {
        // Path.of uses the platform separator, so both target paths are normalised to forward
        // slashes; ZIP entry names are normalised the same way below so the two can be compared.
        String apexInfoEntry = normalizePath(Path.of(".apex").resolve("apexlang.json").toString());
        String deploymentEntry = normalizePath(Path.of("deployments").resolve(deploymentFileName).toString());

        boolean containsApexLangSources = false;
        APEXLangDeploymentFile deploymentFile = null;
        String mmdVersion = null;

        // Closing the ZipInputStream also closes the archive stream the caller passed in.
        try (ZipInputStream zipStream = new ZipInputStream(archive)) {
            ZipEntry entry;
            while ((entry = zipStream.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                String entryName = normalizePath(entry.getName());

                if (!containsApexLangSources
                        && entryName.endsWith(APEXLangUtils.getAPEXlangExtension())) {
                    containsApexLangSources = true;
                }
                // Only the first matching entry is parsed, and later entries with the same path
                // are ignored. The continue also skips the early-exit test, so that test runs on
                // the following entry.
                if (deploymentFile == null && matchesArchiveEntry(entryName, deploymentEntry)) {
                    deploymentFile = parseDeploymentFile(zipStream, entryName, archiveName);
                    continue;
                }
                if (mmdVersion == null && matchesArchiveEntry(entryName, apexInfoEntry)) {
                    mmdVersion = parseMmdVersion(zipStream, entryName, archiveName);
                }
                // Otherwise the whole archive is read, and anything not found stays false or null.
                if (containsApexLangSources && deploymentFile != null && mmdVersion != null) {
                    break;
                }
            }
        }
        return new ApexLangArchiveAnalysis(containsApexLangSources, deploymentFile, mmdVersion);
    }

    public boolean containsApexLangSources() {
        return containsApexLangSources;
    }

    public APEXLangDeploymentFile getDeploymentFile() {
        return deploymentFile;
    }

    public String getMmdVersion() {
        return mmdVersion;
    }

    public String resolveMmdVersion(Connection conn) throws SQLException {
        // A null connection, or a version already taken from the archive, means no database query
        // is made.
        if (mmdVersion == null && conn != null) {
            return ApexUtil.getApexLangVersion(conn);
        }
        return mmdVersion;
    }

    /**
     * For the target deployments/default.json, both deployments/default.json and
     * app/deployments/default.json match, but mydeployments/default.json does not, because the
     * suffix must begin at a slash.
     */
    private static boolean matchesArchiveEntry(String entryName, String targetPath) {
        // Accept paths with or without a leading directory prefix in the ZIP
        return entryName.equals(targetPath) || entryName.endsWith("/" + targetPath);
    }

    private static String normalizePath(String path) {
        return path.replace('\\', '/');
    }

    private static APEXLangDeploymentFile parseDeploymentFile(ZipInputStream zipStream,
                                                              String entryName,
                                                              String archiveName) throws IOException {
        try {
            // readAllBytes stops at the end of the current entry, which leaves the ZIP stream
            // ready for getNextEntry. Any failure, including one from the deployment file
            // constructor, becomes an IOException naming the entry and the archive.
            String contents = new String(zipStream.readAllBytes(), StandardCharsets.UTF_8);
            return new APEXLangDeploymentFile(Path.of(entryName), contents);
        } catch (Exception e) {
            throw new IOException(ApexMessages.format(
                    "DEPLOYMENT_FILE_PARSE_ERROR_IN_ZIP", new Object[]{entryName, archiveName}), e);
        }
    }

    private static String parseMmdVersion(ZipInputStream zipStream,
                                          String entryName,
                                          String archiveName) throws IOException {
        // The entry is copied into memory first, so closing the JsonReader closes only the byte
        // array stream and not the shared ZIP stream.
        byte[] apexInfoBytes = zipStream.readAllBytes();
        try (JsonReader reader = Json.createReader(
                new InputStreamReader(new ByteArrayInputStream(apexInfoBytes), StandardCharsets.UTF_8))) {
            JsonObject apexInfo = reader.readObject();
            // getString with a null default also yields null when mmdVersion is present but is not
            // a JSON string. A document whose top level is not an object fails readObject and is
            // reported as a parse error.
            return apexInfo.containsKey(MMD_VERSION_JSON_PROPERTY)
                    ? apexInfo.getString(MMD_VERSION_JSON_PROPERTY, null)
                    : null;
        } catch (Exception e) {
            throw new IOException(ApexMessages.format(
                    "APEX_INFO_FILE_PARSE_ERROR", new Object[]{entryName, archiveName}), e);
        }
    }
}
