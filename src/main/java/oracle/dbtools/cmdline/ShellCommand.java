package oracle.dbtools.cmdline;

import oracle.dbtools.entrypoint.SystemState;

/**
 * The shell a command line interface runs in: where it writes its usage and messages.
 */
public final class ShellCommand {
    private final SystemState system;

    private ShellCommand(final SystemState system) {
        this.system = system;
    }

    public static ShellCommand from(final SystemState system) {
        return new ShellCommand(system);
    }

    /**
     * Package-private: the command line classes read it for usage and as the default system of
     * execute.
     */
    SystemState system() {
        return system;
    }
}
