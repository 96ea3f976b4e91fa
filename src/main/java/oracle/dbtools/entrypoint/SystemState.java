package oracle.dbtools.entrypoint;

import java.io.Console;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;

/**
 * The state of the process the server runs in: its file system and console.
 */
public class SystemState {
    private final FileSystem fileSystem;
    private final InputStream in;
    private final PrintStream out;
    private final PrintStream err;

    /**
     * The state of this process
     */
    public SystemState() {
        // The default state reads this process's real file system and standard streams.
        this(FileSystems.getDefault(), System.in, System.out, System.err);
    }

    /**
     * Constructor
     * @param fileSystem the file system
     * @param in the standard input
     * @param out the standard output
     * @param err the standard error
     */
    public SystemState(FileSystem fileSystem, InputStream in, PrintStream out, PrintStream err) {
        // The streams are kept as given. console() ignores them and asks System for the console on
        // each call.
        this.fileSystem = fileSystem;
        this.in = in;
        this.out = out;
        this.err = err;
    }

    /** @return the file system */
    public FileSystem fileSystem() { return fileSystem; }

    /** @return the interactive console, or null when the process has none */
    public Console console() { return System.console(); }

    /** @return the standard input */
    public InputStream in() { return in; }

    /** @return the standard output */
    public PrintStream out() { return out; }

    /** @return the standard error */
    public PrintStream err() { return err; }
}
