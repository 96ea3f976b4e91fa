/*
 * Validates an uploaded APEXLang ZIP, works out its deployment settings, and transpiles it.
 * compile checks the compressed and uncompressed sizes, reuses or builds an
 * ApexLangArchiveAnalysis, and resolves the metadata version from the archive or the connection.
 * It then builds the deployment info map: it sets the workspace and application id through the
 * connection, fills the map through APEXLangUtils.populateDeploymentInfo with caller overrides,
 * optionally re-tags the overridden entries, and lays non-metadata overrides on top. A new stream
 * is taken from the BufferHandle for the uncompressed check, for the analysis when none is
 * supplied, and for transpiling.
 */
package oracle.dbtools.apex.support.apexlang;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangCompiler;
import oracle.apexlang.core.DeploymentValue;
import oracle.apexlang.core.ZipSafetyLimits;
import oracle.dbtools.common.buffers.BufferHandle;
import oracle.dbtools.extension.apex.core.apexlang.APEXLangDeploymentFile;
import oracle.dbtools.extension.apex.core.apexlang.APEXLangTranspiler;
import oracle.dbtools.extension.apex.core.apexlang.APEXSessionProperty;
import oracle.dbtools.extension.apex.exceptions.ApexQueryException;
import oracle.dbtools.extension.apex.utility.APEXLangUtils;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.InvalidParameterException;

/**
 * Shared support logic for compiling APEXLang ZIP sources and setting the corresponding deployment information.
 */
public final class ApexLangZipCompilationSupport {

    private ApexLangZipCompilationSupport() {
    }

    /**
     * Returned by compile so that callers get the analysis actually used, whether they passed it
     * in or it was computed, together with the transpiler and its result.
     */
    public static final class CompilationOutcome {
        private final ApexLangArchiveAnalysis archiveAnalysis;
        private final APEXLangTranspiler transpiler;
        private final APEXLangCompilationResult compilationResult;

        private CompilationOutcome(ApexLangArchiveAnalysis archiveAnalysis,
                                   APEXLangTranspiler transpiler,
                                   APEXLangCompilationResult compilationResult) {
            this.archiveAnalysis = archiveAnalysis;
            this.transpiler = transpiler;
            this.compilationResult = compilationResult;
        }

        public ApexLangArchiveAnalysis getArchiveAnalysis() {
            return archiveAnalysis;
        }

        public APEXLangTranspiler getTranspiler() {
            return transpiler;
        }

        public APEXLangCompilationResult getCompilationResult() {
            return compilationResult;
        }
    }

    public static CompilationOutcome compile(BufferHandle zipPayload,
                                             String archiveName,
                                             Connection conn,
                                             ApexLangArchiveAnalysis archiveAnalysis,
                                             BigDecimal workspaceId,
                                             BigDecimal applicationId,
                                             long maxPayloadMegabytes,
                                             Function<APEXSessionProperty, Object> propertyOverrideProvider,
                                             boolean markProvidedOverridesInternal,
                                             Consumer<APEXLangUtils.SetApexSessionPropertyResult> propertyResultConsumer) throws Exception {
        // Same as the full overload but with no non-metadata overrides; the empty map makes
        // applyNonMmdDeploymentPropertyOverrides return at once.
        return compile(
                zipPayload,
                archiveName,
                conn,
                archiveAnalysis,
                workspaceId,
                applicationId,
                maxPayloadMegabytes,
                Collections.emptyMap(),
                propertyOverrideProvider,
                markProvidedOverridesInternal,
                propertyResultConsumer);
    }

    public static CompilationOutcome compile(BufferHandle zipPayload,
                                             String archiveName,
                                             Connection conn,
                                             ApexLangArchiveAnalysis archiveAnalysis,
                                             BigDecimal workspaceId,
                                             BigDecimal applicationId,
                                             long maxPayloadMegabytes,
                                             Map<String, DeploymentValue> nonMmdDeploymentPropertyOverrides,
                                             Function<APEXSessionProperty, Object> propertyOverrideProvider,
                                             boolean markProvidedOverridesInternal,
                                             Consumer<APEXLangUtils.SetApexSessionPropertyResult> propertyResultConsumer) throws Exception {

        Objects.requireNonNull(zipPayload, "zipPayload");
        Objects.requireNonNull(archiveName, "archiveName");
        // The size checks come before the connection and workspace null checks, so an oversized
        // upload is rejected even when those are missing, and before any of the archive contents
        // are parsed.
        ApexImportZipPayloadValidator.validateCompressedPayloadSize(zipPayload, maxPayloadMegabytes, archiveName);
        ApexImportZipPayloadValidator.validateUncompressedPayloadSize(zipPayload, maxPayloadMegabytes, archiveName);

        Objects.requireNonNull(conn, "conn");
        Objects.requireNonNull(workspaceId, "workspaceId");

        // A null archiveAnalysis triggers a fresh scan of the payload; a supplied one is used as
        // given, without rescanning.
        ApexLangArchiveAnalysis resolvedArchiveAnalysis = resolveArchiveAnalysis(zipPayload, archiveName, archiveAnalysis);

        APEXLangDeploymentFile deploymentFile = resolvedArchiveAnalysis.getDeploymentFile();
        // The metadata version selects both the compiler whose deployment properties are collected
        // and the transpiler below. When the archive has none, it comes from a database query
        // instead.
        String mmdVersion = resolvedArchiveAnalysis.resolveMmdVersion(conn);

        Map<String, DeploymentValue> deploymentInfo =
                buildDeploymentInfo(conn,
                        workspaceId,
                        applicationId,
                        deploymentFile,
                        mmdVersion,
                        nonMmdDeploymentPropertyOverrides,
                        propertyOverrideProvider,
                        markProvidedOverridesInternal,
                        propertyResultConsumer);

        APEXLangTranspiler transpiler = new APEXLangTranspiler(mmdVersion);

        APEXLangCompilationResult compilationResult;
        // The transpiler reads the whole payload again from a new stream, with its own ZIP limits
        // in DISABLED mode; the only size limits applied are the ones checked at the start of
        // compile.
        try (InputStream replayStream = zipPayload.getStream()) {
            compilationResult = transpiler.transpile(
                    replayStream,
                    deploymentInfo,
                    new ZipSafetyLimits(ZipSafetyLimits.Mode.DISABLED));
        }

        return new CompilationOutcome(resolvedArchiveAnalysis, transpiler, compilationResult);
    }

    private static ApexLangArchiveAnalysis resolveArchiveAnalysis(BufferHandle zipPayload,
                                                                  String archiveName,
                                                                  ApexLangArchiveAnalysis archiveAnalysis)
            throws IOException {
        if (archiveAnalysis != null) {
            return archiveAnalysis;
        }
        try (InputStream archiveStream = zipPayload.getStream()) {
            return ApexLangArchiveAnalysis.analyze(archiveStream, archiveName);
        }
    }

    private static Map<String, DeploymentValue> buildDeploymentInfo(Connection conn,
                                                                    BigDecimal workspaceId,
                                                                    BigDecimal applicationId,
                                                                    APEXLangDeploymentFile deploymentFile,
                                                                    String mmdVersion,
                                                                    Map<String, DeploymentValue> nonMmdDeploymentPropertyOverrides,
                                                                    Function<APEXSessionProperty, Object> propertyOverrideProvider,
                                                                    boolean markProvidedOverridesInternal,
                                                                    Consumer<APEXLangUtils.SetApexSessionPropertyResult> propertyResultConsumer)
            throws SQLException, ApexQueryException, InvalidParameterException {

        // Null callbacks are replaced by no-ops: a consumer that ignores results, and a provider
        // that supplies no override for any property.
        Consumer<APEXLangUtils.SetApexSessionPropertyResult> resultConsumer =
                propertyResultConsumer != null ? propertyResultConsumer : propResult -> {
                };

        Function<APEXSessionProperty, Object> overrideProvider =
                propertyOverrideProvider != null ? propertyOverrideProvider : property -> null;

        // The workspace is set before the application id, and both are set before the deployment
        // info is populated; each result reaches the consumer in that order.
        APEXLangUtils.SetApexSessionPropertyResult setWorkspaceResult =
                APEXLangUtils.setApexSessionWorkspace(conn, workspaceId, null, deploymentFile);
        resultConsumer.accept(setWorkspaceResult);

        APEXLangUtils.SetApexSessionPropertyResult setAppIdResult =
                APEXLangUtils.setApexSessionApplicationId(deploymentFile, conn, applicationId);
        resultConsumer.accept(setAppIdResult);

        Map<String, DeploymentValue> deploymentInfo = new HashMap<>();

        // When marking is off, an immutable empty set is used; the lambda below never adds to it
        // in that case, because it checks the same flag first.
        Set<String> requestProvidedKeys = markProvidedOverridesInternal ? new HashSet<>() : Collections.emptySet();

        // The property list comes from the deployment file properties of the compiler for
        // mmdVersion, and SPECIAL_DEPLOYMENT_FILE_PROPS is passed alongside it.
        APEXLangUtils.populateDeploymentInfo(
                deploymentInfo,
                SPECIAL_DEPLOYMENT_FILE_PROPS,
                APEXSessionProperty.getAPEXSessionProperties(APEXLangCompiler.getInstance(mmdVersion).getDeploymentFileProperties()),
                deploymentFile,
                conn,
                property -> {
                    // Wraps the caller's provider so that it also records the map key of every
                    // property it returned a non-null value for. Properties without a map key are
                    // not recorded.
                    Object propertyInput = overrideProvider.apply(property);
                    if (markProvidedOverridesInternal && propertyInput != null) {
                        String key = property.getDeploymentInfoMapKey();
                        if (key != null) {
                            requestProvidedKeys.add(key);
                        }
                    }
                    return propertyInput;
                },
                resultConsumer);

        // Re-tagging runs after population so that it sees the stored values; a recorded key that
        // population did not store stays absent.
        if (markProvidedOverridesInternal) {
            retagProvidedOverrides(deploymentInfo, requestProvidedKeys);
        }

        // Applied last, so these entries replace anything populated or re-tagged under the same
        // key. For example, if key k was supplied by the provider and re-tagged APEX_INTERNAL, an
        // entry for k here replaces it with its own value and type.
        applyNonMmdDeploymentPropertyOverrides(deploymentInfo, nonMmdDeploymentPropertyOverrides);
        return deploymentInfo;
    }

    /**
     * Re-tags the entries whose values came from the override provider as {@link DeploymentValue.Type#APEX_INTERNAL}.
     */
    private static void retagProvidedOverrides(Map<String, DeploymentValue> deploymentInfo,
                                               Set<String> requestProvidedKeys) {
        for (String key : requestProvidedKeys) {
            DeploymentValue existing = deploymentInfo.get(key);
            if (existing != null) {
                // Only the type changes and the raw value is kept, so a value "X" under key k
                // becomes DeploymentValue("X", APEX_INTERNAL).
                deploymentInfo.put(key, new DeploymentValue(existing.getRawValue(), DeploymentValue.Type.APEX_INTERNAL));
            }
        }
    }

    private static void applyNonMmdDeploymentPropertyOverrides(Map<String, DeploymentValue> deploymentInfo,
                                                               Map<String, DeploymentValue> nonMmdDeploymentPropertyOverrides) {
        if (nonMmdDeploymentPropertyOverrides == null || nonMmdDeploymentPropertyOverrides.isEmpty()) {
            return;
        }
        for (Map.Entry<String, DeploymentValue> override : nonMmdDeploymentPropertyOverrides.entrySet()) {
            // Entries with a null key or a null value are skipped instead of being stored.
            if (override.getKey() == null || override.getValue() == null) {
                continue;
            }
            deploymentInfo.put(override.getKey(), override.getValue());
        }
    }

    /**
     * Names passed to populateDeploymentInfo as its special deployment file properties; how they
     * are treated is decided there.
     */
    private static final List<String> SPECIAL_DEPLOYMENT_FILE_PROPS = List.of(
            "subscription.masterApps",
            "subscription.mode");
}
