/*
 * Runs an APEX application export from code by turning the given options into a command and
 * passing it, with the connection and a script context, to the core export writer.
 * exportApplication builds an anonymous MutableCommand, runs APEXExport, then turns each result
 * row into an ApexExportFile. When an output directory is set, every target path is first checked
 * for leaving the directory and for clashes with existing files. Files are written only after
 * that, so a failed check leaves the directory untouched.
 */
package oracle.dbtools.extension.apex.api;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.dbtools.extension.apex.command.ApexOptions;
import oracle.dbtools.extension.apex.command.MutableCommand;
import oracle.dbtools.extension.apex.core.APEXExport;
import oracle.dbtools.extension.apex.exceptions.ApexQueryException;
import oracle.dbtools.extension.apex.exceptions.AppNotInstalledException;
import oracle.dbtools.extension.apex.exceptions.InvalidApexExportException;
import oracle.dbtools.extension.apex.exceptions.OutputBufferNotInitialized;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

/**
 * Programmatic APEX application exporter.
 *
 * <p>The exporter uses the same core export writer as the APEX command while
 * hiding all command/script-runner setup from consumers.</p>
 */
public final class ApexExporter {

    private final Connection connection;
    private final ScriptRunnerContext context;

    /**
     * Create an exporter using a default in-memory script runner context.
     *
     * @param connection caller-owned APEX connection
     */
    public ApexExporter(Connection connection) {
        this( connection, createDefaultContext() );
    }

    /**
     * Create an exporter with a caller-supplied script context.
     *
     * @param connection caller-owned APEX connection
     * @param context script context supplying output/connection plumbing
     */
    public ApexExporter(Connection connection, ScriptRunnerContext context) {
        this.connection = Objects.requireNonNull( connection, "connection" );
        this.context = Objects.requireNonNull( context, "context" );
    }

    /**
     * Export an application with default options.
     *
     * @param applicationId application identifier
     * @return exported result without writing files
     * @throws ApexExportException when validation or export fails
     */
    public ApexExportResult exportApplication(BigDecimal applicationId) throws ApexExportException {
        return exportApplication( applicationId, ApexExportOptions.builder().build() );
    }

    /**
     * Export an application and optionally write generated files.
     *
     * @param applicationId application identifier
     * @param options export options
     * @return exported content with written file paths when requested
     * @throws ApexExportException when validation or export fails
     */
    public ApexExportResult exportApplication(BigDecimal applicationId, ApexExportOptions options)
            throws ApexExportException {
        Objects.requireNonNull( applicationId, "applicationId" );
        Objects.requireNonNull( options, "options" );

        MutableCommand command = createCommand( applicationId, options );
        // A fresh APEXExport is created for each call, so no writer state carries over between
        // calls on the same exporter.
        APEXExport exporter = new APEXExport( command, context, connection, true );
        // Consistency goes to the writer directly, not as a command option like the other
        // settings.
        exporter.setDisableConsistency( options.isDisableConsistency() );
        // Only the checked failures listed below are wrapped in ApexExportException; unchecked
        // exceptions reach the caller unwrapped. This class writes nothing when the writer fails,
        // since its own writing happens only in createResult.
        try {
            exporter.exportApplication( false );
            return createResult( exporter.getResults(), options );
        } catch( SQLException | IOException | InvalidApexExportException | OutputBufferNotInitialized
                | AppNotInstalledException | ApexQueryException e ) {
            throw new ApexExportException( "APEX application export failed", e );
        }
    }

    private static ScriptRunnerContext createDefaultContext() {
        ScriptRunnerContext context = new ScriptRunnerContext();
        // The byte buffer is wrapped and not kept by this class, so whatever the export prints
        // through the context goes only to memory.
        context.setOutputStreamWrapper( new BufferedOutputStream( new ByteArrayOutputStream() ) );
        return context;
    }

    private MutableCommand createCommand(BigDecimal applicationId, ApexExportOptions options) {
        // Built with a null argument and filled only through setOptionValue, so isFlagSet is
        // overridden to read flags from those stored values.
        MutableCommand command = new MutableCommand( null ) {
            @Override
            public boolean isFlagSet(Id flagId) {
                // The cast relies on flag options holding Boolean values, which createCommand
                // boxes for every boolean option; an option never set gives null and counts as
                // unset.
                Boolean value = (Boolean) getOptionValue( flagId );
                return Boolean.TRUE.equals( value );
            }
        };
        // Each ApexExportOptions value is stored under its matching command symbol; components is
        // stored as null when the builder left it unset.
        command.setOptionValue( ApexOptions.Symbol.APPLICATIONID, applicationId );
        command.setOptionValue( ApexOptions.Symbol.EXPTYPE, options.getExportTypes() );
        command.setOptionValue( ApexOptions.Symbol.SPLIT, options.isSplit() );
        command.setOptionValue( ApexOptions.Symbol.SKIPEXPORTDATE, options.isSkipExportDate() );
        command.setOptionValue( ApexOptions.Symbol.EXPPUBREPORTS, options.isExportPublicReports() );
        command.setOptionValue( ApexOptions.Symbol.EXPSAVEDREPORTS, options.isExportSavedReports() );
        command.setOptionValue( ApexOptions.Symbol.EXPIRNOTIF, options.isExportInteractiveReportNotifications() );
        command.setOptionValue( ApexOptions.Symbol.EXPTRANSLATIONS, options.isExportTranslations() );
        command.setOptionValue( ApexOptions.Symbol.EXPORIGINALIDS, options.isExportOriginalIds() );
        command.setOptionValue( ApexOptions.Symbol.EXPNOSUBSCRIPTIONS, options.isNoSubscriptions() );
        command.setOptionValue( ApexOptions.Symbol.EXPCOMMENTS, options.isExportComments() );
        command.setOptionValue( ApexOptions.Symbol.DISABLE_EXP_COMMENTS, options.isDisableComments() );
        command.setOptionValue( ApexOptions.Symbol.EXPSUPPORTINGOBJECTS, options.getSupportingObjects() );
        command.setOptionValue( ApexOptions.Symbol.EXPACLASSIGNMENTS, options.isExportAclAssignments() );
        command.setOptionValue( ApexOptions.Symbol.EXPCOMPONENTS, options.getComponents() );
        command.setOptionValue( ApexOptions.Symbol.AUDITTYPE, options.getAuditType() );
        command.setOptionValue( ApexOptions.Symbol.EXPRUNTIMEINSTANCES, options.getRuntimeInstances() );
        command.setOptionValue( ApexOptions.Symbol.OVERWRITE_FILES, options.isOverwriteFiles() );
        command.setOptionValue( ApexOptions.Symbol.FORCE, options.isForce() );
        return command;
    }

    private ApexExportResult createResult(Map<String, APEXExport.RowDetails> rows, ApexExportOptions options)
            throws ApexExportException {
        List<PendingFile> pendingFiles = new ArrayList<>();
        // Files keep the iteration order of the writer's row map; each row's bytes are copied into
        // a PendingFile so validation and writing share one snapshot.
        for( APEXExport.RowDetails row : rows.values() ) {
            pendingFiles.add( new PendingFile( row, row.getContentsBytes() ) );
        }

        // All paths are validated before any file is written, so one clash or escaping name fails
        // the export before anything reaches disk.
        validateOutputPaths( pendingFiles, options );

        List<ApexExportFile> files = new ArrayList<>();
        for( PendingFile pending : pendingFiles ) {
            Path writtenPath = writeFileIfRequested( pending, options );
            APEXExport.RowDetails row = pending.row();
            files.add( new ApexExportFile( row.getFileName(), pending.contents(), row.getAppId(), row.getWorkId(),
                    row.getAppName(), row.getWorkName(), row.getAlias(), writtenPath ) );
        }
        return new ApexExportResult( files );
    }

    /**
     * With no output directory there is nothing to check. Otherwise each target is resolved, which
     * throws for a name outside the directory, and then tested for an existing file.
     */
    private void validateOutputPaths(List<PendingFile> files, ApexExportOptions options) throws ApexExportException {
        if( options.getOutputDirectory() == null ) {
            return;
        }
        Path outputDirectory = options.getOutputDirectory();
        for( PendingFile file : files ) {
            Path target = resolveOutputPath( outputDirectory, file.row().getFileName() );
            // An existing file is an error only when neither overwriteFiles nor force is set;
            // either flag allows replacing it.
            if( Files.exists( target ) && ( !options.isOverwriteFiles() && !options.isForce() ) ) {
                throw new ApexExportException( "Export file already exists: " + target );
            }
        }
    }

    private Path writeFileIfRequested(PendingFile file, ApexExportOptions options) throws ApexExportException {
        if( options.getOutputDirectory() == null ) {
            return null;
        }
        Path target = resolveOutputPath( options.getOutputDirectory(), file.row().getFileName() );
        try {
            Files.createDirectories( target.getParent() );
            if( options.isOverwriteFiles() || options.isForce() ) {
                // Overwrite mode creates or truncates the file, so a longer old file leaves no
                // trailing bytes.
                Files.write( target, file.contents(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                        StandardOpenOption.WRITE );
            } else {
                // CREATE_NEW makes the write fail with an IOException if the file exists by now,
                // even though validation passed, so a file created in between is never replaced.
                Files.write( target, file.contents(), StandardOpenOption.CREATE_NEW );
            }
            return target;
        } catch( IOException e ) {
            throw new ApexExportException( "Could not write export file: " + target, e );
        }
    }

    /**
     * Both paths are normalised before the containment check. For root /out, a.sql gives
     * /out/a.sql. By contrast, ../a.sql normalises to /a.sql, and an absolute /tmp/a.sql replaces
     * the root; both throw. Path.startsWith compares whole name elements, so /outx does not count
     * as inside /out.
     */
    private Path resolveOutputPath(Path outputDirectory, String fileName) throws ApexExportException {
        Path root = outputDirectory.toAbsolutePath().normalize();
        Path target = root.resolve( fileName ).normalize();
        if( !target.startsWith( root ) ) {
            throw new ApexExportException( "Export file is outside the output directory: " + fileName );
        }
        return target;
    }

    /**
     * Holds a row and a private copy of its bytes between validation and writing; contents()
     * returns a new copy on each call.
     */
    private static final class PendingFile {

        private final APEXExport.RowDetails row;
        private final byte[] contents;

        private PendingFile(APEXExport.RowDetails row, byte[] contents) {
            this.row = row;
            this.contents = contents.clone();
        }

        private APEXExport.RowDetails row() {
            return row;
        }

        private byte[] contents() {
            return contents.clone();
        }

    }

}
