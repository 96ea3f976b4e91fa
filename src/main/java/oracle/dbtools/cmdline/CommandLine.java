package oracle.dbtools.cmdline;

/**
 * Entry to the command line interface definitions.
 */
public final class CommandLine {
    private CommandLine() {
    }

    /**
     * @return an interface without commands, to {@link CommandLineInterface#modify() modify}
     */
    public static CommandLineInterface cli() {
        // Every call returns the one shared empty tree; modify() works on a copy of its list.
        return CommandLineInterface.EMPTY;
    }
}
