/*
 * Splits an apex command line on whitespace and runs an export or an import over the given
 * connection. handle claims a line only when its first word is the command name, ignoring case,
 * and returns true for every line it claims, even after printing the usage text or an error.
 * Options are found anywhere in the line by option, so their order does not matter. All output
 * goes through print to the script runner's output stream.
 */
package oracle.dbtools.extension.apex.command;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.extension.apex.api.ApexExportException;
import oracle.dbtools.extension.apex.api.ApexExportFile;
import oracle.dbtools.extension.apex.api.ApexExportOptions;
import oracle.dbtools.extension.apex.api.ApexExporter;
import oracle.dbtools.extension.apex.core.apexlang.APEXLangApplicationState;
import oracle.dbtools.extension.apex.core.apexlang.APEXLangMessage;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * The {@code apex} command of the SQL command-line tool:
 * <pre>
 * apex export -applicationid &lt;id&gt; [-dir &lt;folder&gt;] [-split] [-exptype &lt;type,...&gt;] [-overwrite_files]
 * apex import -dir &lt;application folder&gt; [-deployment &lt;file&gt;]
 * </pre>
 * Export writes the application's export files (to the folder, else lists their names); import
 * installs an APEXlang application from its folder and lists the messages.
 */
public class ApexCommand implements SQLCLService {
    private static final String USAGE = "apex export -applicationid <id> [-dir <folder>] [-split] [-exptype <type,...>] [-overwrite_files]"
            + System.lineSeparator() + "apex import -dir <application folder> [-deployment <file>]";

    @Override
    public String getName() {
        return "apex";
    }

    @Override
    public boolean handle(Connection connection, ScriptRunnerContext context, String commandLine) {
        // A trimmed string always splits into at least one word, so get(0) is safe; for example,
        // "apex export -applicationid 100 -split" gives five words.
        final List<String> words = Arrays.asList(commandLine.trim().split("\\s+"));
        if (!getName().equalsIgnoreCase(words.get(0))) {
            return false;
        }
        // With no second word the action is empty, matches neither branch, and prints the usage
        // text.
        final String action = words.size() > 1 ? words.get(1) : "";
        try {
            // Export needs -applicationid with a value and import needs -dir with a value; without
            // it the usage text is printed.
            if ("export".equalsIgnoreCase(action) && option(words, "-applicationid") != null) {
                final String dir = option(words, "-dir");
                final String types = option(words, "-exptype");
                // The -split and -overwrite_files flags are found by contains, which needs the
                // exact case, unlike option, which ignores case.
                final ApexExportOptions.Builder options = ApexExportOptions.builder().split(words.contains("-split"))
                        .overwriteFiles(words.contains("-overwrite_files")).outputDirectory(dir == null ? null : Path.of(dir));
                if (types != null) {
                    // -exptype takes a comma-separated list, which is split into separate types
                    // without trimming.
                    options.exportTypes(Arrays.asList(types.split(",")));
                }
                // The id is parsed as a BigDecimal; text that is not a number throws
                // NumberFormatException, which the catch below prints.
                for (ApexExportFile file : new ApexExporter(connection, context)
                        .exportApplication(new BigDecimal(option(words, "-applicationid")), options.build()).getFiles()) {
                    // A file written to a folder is printed by its path; otherwise only its name
                    // is printed.
                    print(context, file.getWrittenPath() == null ? file.getFileName() : file.getWrittenPath().toString());
                }
            } else if ("import".equalsIgnoreCase(action) && option(words, "-dir") != null) {
                final String deployment = option(words, "-deployment");
                final List<APEXLangMessage> messages = new APEXLangApplicationState(Path.of(option(words, "-dir")))
                        .importApplication(connection, deployment == null ? null : Path.of(deployment), false, 0, null, true, null, null, null);
                for (APEXLangMessage message : messages) {
                    print(context, message.toString());
                }
            } else {
                print(context, USAGE);
            }
        } catch (ApexExportException | NumberFormatException | UncheckedIOException e) {
            // When there is a cause, its message is added after a colon.
            print(context, e.getMessage() + (e.getCause() == null ? "" : ": " + e.getCause().getMessage()));
        }
        return true;
    }

    /**
     * @return the word after the option, null when the option is not given
     */
    private static String option(final List<String> words, final String option) {
        // The loop stops one word before the end because an option in last place has no value: for
        // the words apex, export, -dir, option(words, "-dir") returns null.
        for (int i = 0; i < words.size() - 1; i++) {
            if (words.get(i).equalsIgnoreCase(option)) {
                return words.get(i + 1);
            }
        }
        return null;
    }

    /**
     * Each line ends with the platform line separator, is encoded with the script runner's output
     * encoding, and is flushed at once; a write failure becomes an UncheckedIOException.
     */
    private static void print(final ScriptRunnerContext context, final String line) {
        try {
            final OutputStream out = context.getOutputStream();
            out.write((line + System.lineSeparator()).getBytes(ScriptRunnerContext.getOutputEncoding()));
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
