package oracle.dbtools.plugin.api.cmdline;

/**
 * A command of the command line, named by its {@link oracle.dbtools.plugin.api.cmdline.annotations.Command}
 * annotation. The launcher runs it when the first argument after the global options is that name.
 */
public interface CommandProvider {
    /**
     * Runs the command.
     *
     * @param args the arguments after the command name
     * @return the exit status of the process: 0 for success
     * @throws Exception when the command fails; the launcher reports it
     */
    int execute(Iterable<String> args) throws Exception;
}
