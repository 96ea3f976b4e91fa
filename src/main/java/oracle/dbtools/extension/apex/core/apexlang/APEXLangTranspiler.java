package oracle.dbtools.extension.apex.core.apexlang;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.apexlang.core.APEXAppFile;
import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangCompiler;
import oracle.apexlang.core.APEXLangCompilerContext;
import oracle.apexlang.core.DeploymentValue;
import oracle.apexlang.core.ZipSafetyLimits;
import oracle.apexlang.metametadata.Metametadata;

/**
 * Compiles the sources of an APEXlang application, given as a file map or a ZIP archive, with the
 * compiler of a model version. The deployment values are applied to the database's install session
 * ({@link oracle.dbtools.extension.apex.utility.APEXLangUtils#populateDeploymentInfo}), not to the
 * sources.
 */
public class APEXLangTranspiler {
    private final APEXLangCompiler compiler;

    /**
     * A transpiler of the compiler's default model version
     */
    public APEXLangTranspiler() {
        // null selects the compiler's default model version.
        this(null);
    }

    /**
     * @param mmdVersion the model version, null for the default
     */
    public APEXLangTranspiler(String mmdVersion) {
        this.compiler = APEXLangCompiler.getInstance(mmdVersion);
    }

    public APEXLangCompiler getCompiler() {
        return compiler;
    }

    public Metametadata getMetaMetaData() {
        return compiler.getMetametadata();
    }

    /**
     * @param files the application's files by relative path
     * @param deploymentInfo the deployment values, may be null
     * @param context the compiler context of the application
     * @param partial true when the files are only part of the application, the rest being in the context
     * @return the compilation result
     */
    public APEXLangCompilationResult transpile(Map<String, APEXAppFile> files, Map<String, DeploymentValue> deploymentInfo,
            APEXLangCompilerContext context, boolean partial) {
        return compiler.compile(files, context, partial);
    }

    /**
     * @param files all the application's files by relative path
     * @param deploymentInfo the deployment values, may be null
     * @return the compilation result
     */
    public APEXLangCompilationResult transpile(Map<String, APEXAppFile> files, Map<String, DeploymentValue> deploymentInfo) {
        // The files are the whole application, so there is no context and the compile is not
        // partial.
        return transpile(files, deploymentInfo, null, false);
    }

    /**
     * @param zip a ZIP archive of all the application's files
     * @param deploymentInfo the deployment values, may be null
     * @param limits whether entries whose names leave the archive's folder are refused
     * @return the compilation result
     * @throws IOException if the archive cannot be read, or holds a refused entry
     */
    public APEXLangCompilationResult transpile(InputStream zip, Map<String, DeploymentValue> deploymentInfo, ZipSafetyLimits limits)
            throws IOException {
        // If two entries have the same name after normalising, only the last one's content is
        // kept.
        final Map<String, APEXAppFile> files = new HashMap<>();
        // Closing the ZipInputStream also closes the caller's stream.
        try (ZipInputStream in = new ZipInputStream(zip)) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // Backslashes become slashes first, so the check below and the map keys see one
                // separator: "a\..\b" becomes "a/../b" and is refused.
                final String name = entry.getName().replace('\\', '/');
                // When enabled, this refuses names starting with "/" and any whole ".." segment,
                // such as "..", "../x" or "a/../b", while "a..b" passes. In other modes names are
                // kept as given.
                if (limits.getMode() == ZipSafetyLimits.Mode.ENABLED && (name.startsWith("/") || name.matches("(.*/)?\\.\\.(/.*)?"))) {
                    throw new IOException("Archive entry outside the archive: " + name);
                }
                // Directory entries add no file. Each file entry is read whole and decoded as
                // UTF-8.
                if (!entry.isDirectory()) {
                    files.put(name, new APEXAppFile(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                }
            }
        }
        return transpile(files, deploymentInfo);
    }
}
