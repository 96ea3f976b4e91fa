package oracle.dbtools.cmdline;

import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * A tree of commands with their options. An {@link Instance} binds handlers to command paths and
 * runs a command line: the leading arguments that name sub-commands select the path, the rest are
 * options ({@code --name value}, {@code --name=value}, flags, {@code --help}) and arguments of the
 * last command. The handlers along the path run from the outermost; a handler returns
 * {@link Request#next()} to hand on to the next command of the path.
 */
public final class CommandLineInterface {
    /**
     * Shared by every cli() call; List.of() cannot change, and modify() copies it before adding.
     */
    static final CommandLineInterface EMPTY = new CommandLineInterface(List.of());

    private final List<Spec> commands;

    private CommandLineInterface(final List<Spec> commands) {
        this.commands = commands;
    }

    public Builder modify() {
        // A copy, so the builder never adds to the list this interface holds.
        return new Builder(new ArrayList<>(commands));
    }

    /**
     * @param shell where usage and messages go
     * @return an instance to bind handlers to
     */
    public Instance shell(final ShellCommand shell) {
        return new Instance(shell);
    }

    /** A command: name, description, options and sub-commands. */
    private static final class Spec {
        private final String name;
        private final Translatable description;
        private final List<Option> options = new ArrayList<>();
        private final List<Spec> commands = new ArrayList<>();

        private Spec(final String name, final Translatable description) {
            this.name = name;
            this.description = description;
        }

        /**
         * The first sub-command with that name wins; null when there is none.
         */
        private Spec command(final String child) {
            for (final Spec spec : commands) {
                if (spec.name.equals(child)) {
                    return spec;
                }
            }
            return null;
        }

        private Option option(final String option) {
            for (final Option o : options) {
                if (o.name.equals(option)) {
                    return o;
                }
            }
            return null;
        }
    }

    /** Builds the command tree; commands nest between startCommand and endCommand. */
    public static final class Builder {
        private final List<Spec> roots;
        /**
         * Commands started and not yet ended; the top one takes options and nested commands.
         */
        private final Deque<Spec> open = new ArrayDeque<>();

        private Builder(final List<Spec> roots) {
            this.roots = roots;
        }

        public Builder startCommand(final String name, final Translatable description) {
            final Spec spec = new Spec(name, description);
            if (open.isEmpty()) {
                roots.add(spec);
            } else {
                open.peek().commands.add(spec);
            }
            open.push(spec);
            return this;
        }

        public Builder option(final Option.Builder option) {
            // Must come between startCommand and endCommand; with no command open, element()
            // throws NoSuchElementException.
            open.element().options.add(option.build());
            return this;
        }

        public Builder endCommand() {
            // Pops the innermost open command; with none open, pop() throws
            // NoSuchElementException.
            open.pop();
            return this;
        }

        public CommandLineInterface build() {
            if (!open.isEmpty()) {
                throw new IllegalStateException("Command " + open.peek().name + " is not ended");
            }
            // A snapshot of the roots, so later builder calls do not show in the built interface.
            return new CommandLineInterface(List.copyOf(roots));
        }
    }

    /** An option of a command: a flag, or a named value. */
    public static final class Option {
        private final String name;
        private final Translatable description;
        private final OptionArguments arguments;

        private Option(final String name, final Translatable description, final OptionArguments arguments) {
            this.name = name;
            this.description = description;
            this.arguments = arguments;
        }

        /** A flag option, given without a value. */
        public static Builder builder(final String name, final Translatable description) {
            return new Builder(name, description, null);
        }

        /** An option that takes a value. */
        public static Builder builder(final String name, final Translatable description, final OptionArguments arguments) {
            return new Builder(name, description, arguments);
        }

        public static final class Builder {
            private final String name;
            private final Translatable description;
            private final OptionArguments arguments;

            private Builder(final String name, final Translatable description, final OptionArguments arguments) {
                this.name = name;
                this.description = description;
                this.arguments = arguments;
            }

            Option build() {
                return new Option(name, description, arguments);
            }
        }
    }

    /** The outcome of a command: a process exit status and the error that ended it, if any. */
    public static final class ExitStatus {
        /**
         * execute compares with NEXT by identity, so only this object hands on; ok() has status 0
         * too but ends the run.
         */
        private static final ExitStatus NEXT = new ExitStatus(0, null);

        private final int status;
        private final Throwable error;

        private ExitStatus(final int status, final Throwable error) {
            this.status = status;
            this.error = error;
        }

        public java.util.Optional<Throwable> error() {
            return java.util.Optional.ofNullable(error);
        }

        public int status() {
            return status;
        }
    }

    /** The value of an option in a command line. */
    public static final class OptionValue {
        private final String value;

        private OptionValue(final String value) {
            this.value = value;
        }

        public boolean isPresent() {
            return value != null;
        }

        /** @return the value; a flag that is present has the value "true" */
        public <T> T as(final Class<T> type) {
            // The value is always a String, so only String (or a supertype) works; other types
            // throw ClassCastException. An absent option gives null.
            return type.cast(value);
        }
    }

    /** A command line as one handler of the command path sees it. */
    public static final class Request {
        private final Spec spec;
        private final String path;
        /**
         * True only for the final command of the path; only its handler sees options and --help.
         */
        private final boolean last;
        private final List<String> args;
        private final Map<String, String> options;
        private final boolean help;
        private final SystemState system;
        private final Log log;

        private Request(final Spec spec, final String path, final boolean last, final List<String> args,
                final Map<String, String> options, final boolean help, final SystemState system, final Log log) {
            this.spec = spec;
            this.path = path;
            this.last = last;
            this.args = args;
            this.options = options;
            this.help = help;
            this.system = system;
            this.log = log;
        }

        /** @return true when the command of this handler is given --help or -h */
        public boolean isHelpOptionPresent() {
            // A --help is hidden from handlers above the last command, so they hand on instead of
            // printing usage.
            return last && help;
        }

        /** @return the arguments after this command: sub-command names, then the plain arguments */
        public List<String> args() {
            return args;
        }

        /** @throws IllegalArgumentException when the command is given plain arguments */
        public void checkArgsIsEmpty() {
            // For a handler above the last command, args also holds the sub-command names, so this
            // throws there too.
            if (!args.isEmpty()) {
                throw new IllegalArgumentException("Unexpected arguments for " + path + ": " + String.join(" ", args));
            }
        }

        public OptionValue option(final String name) {
            // Handlers above the last command always see the option as absent.
            return new OptionValue(last ? options.get(name) : null);
        }

        /** Prints the usage of this command. */
        public ExitStatus usage() {
            final PrintStream out = system.out();
            // For example "Usage: a b <command> [OPTIONS]" when b has sub-commands and options.
            out.println("Usage: " + path + (spec.commands.isEmpty() ? "" : " <command>")
                    + (spec.options.isEmpty() ? "" : " [OPTIONS]"));
            out.println();
            out.println("  " + spec.description);
            if (!spec.commands.isEmpty()) {
                out.println();
                out.println("Commands:");
                for (final Spec child : spec.commands) {
                    // Names pad to 24 columns; a longer name pushes its description right.
                    out.println(String.format("  %-24s %s", child.name, child.description));
                }
            }
            if (!spec.options.isEmpty()) {
                out.println();
                out.println("Options:");
                for (final Option option : spec.options) {
                    final String name = "--" + option.name
                            + (option.arguments == null ? "" : " " + option.arguments.placeholder());
                    out.println(String.format("  %-34s %s", name, option.description));
                }
            }
            return ok();
        }

        /** Hands on to the handler of the next command on the path. */
        public ExitStatus next() {
            return ExitStatus.NEXT;
        }

        public ExitStatus error(final Exception e) {
            return new ExitStatus(1, e);
        }

        public ExitStatus ok() {
            // A new object, not NEXT, so returning it ends the run with status 0.
            return new ExitStatus(0, null);
        }

        public SystemState system() {
            return system;
        }

        public Log log() {
            return log;
        }
    }

    /** Handlers bound to command paths. */
    public final class Instance {
        private final ShellCommand shell;
        /**
         * Keyed by the command names from the root down; List equality lets execute find a handler
         * with its own copy of the names.
         */
        private final Map<List<String>, Function<Request, ExitStatus>> handlers = new HashMap<>();

        private Instance(final ShellCommand shell) {
            this.shell = shell;
        }

        /**
         * @param commandPath the command and its sub-commands
         * @return the binding of a handler to that path
         */
        public Invocation onInvoke(final String... commandPath) {
            // List.of throws NullPointerException for a null name.
            return new Invocation(this, List.of(commandPath));
        }

        public Execution command(final String name) {
            // Only top level commands, from the enclosing interface; the name itself is not among
            // the arguments execute takes.
            for (final Spec spec : commands) {
                if (spec.name.equals(name)) {
                    return new Execution(this, spec);
                }
            }
            throw new IllegalArgumentException("Unknown command " + name);
        }
    }

    /** Binds a handler to a command path. */
    public static final class Invocation {
        private final Instance instance;
        private final List<String> path;

        private Invocation(final Instance instance, final List<String> path) {
            this.instance = instance;
            this.path = path;
        }

        public Instance call(final Function<Request, ExitStatus> handler) {
            // Binding the same path again replaces the earlier handler.
            instance.handlers.put(path, handler);
            return instance;
        }
    }

    /** Runs command lines of one top level command. */
    public static final class Execution {
        private final Instance instance;
        private final Spec root;

        private Execution(final Instance instance, final Spec root) {
            this.instance = instance;
            this.root = root;
        }

        /**
         * @param log the log the handlers get
         * @param system where usage goes; null for the shell's
         * @param arguments the arguments after the command name
         * @return the status of the handler that ended the run
         */
        public ExitStatus execute(final Log log, final SystemState system, final Iterable<String> arguments) {
            // A null system falls back to the shell's, for usage and for the handlers.
            final SystemState state = system == null ? instance.shell.system() : system;
            final List<String> args = new ArrayList<>();
            arguments.forEach(args::add);

            final List<Spec> path = new ArrayList<>(List.of(root));
            int i = 0;
            // Only leading arguments that name a sub-command of the current one extend the path; a
            // name after an option or a plain argument stays plain. With a > b > c and "b c x",
            // the path is a, b, c and i is 2.
            while (i < args.size() && path.get(path.size() - 1).command(args.get(i)) != null) {
                path.add(path.get(path.size() - 1).command(args.get(i)));
                i++;
            }
            final Spec target = path.get(path.size() - 1);
            final List<String> plain = new ArrayList<>();
            final Map<String, String> options = new HashMap<>();
            boolean help = false;
            for (int k = i; k < args.size(); k++) {
                final String arg = args.get(k);
                // --help and -h count anywhere after the path and are never looked up as options.
                if (arg.equals("--help") || arg.equals("-h")) {
                    help = true;
                } else if (arg.startsWith("--")) {
                    final int eq = arg.indexOf('=');
                    // The name ends at the first '=': "--pool=x" and "--pool" both give "pool".
                    final String name = arg.substring(2, eq < 0 ? arg.length() : eq);
                    // Only options of the final command are known; an option of a command above it
                    // is rejected here.
                    final Option option = target.option(name);
                    if (option == null) {
                        // Ends the run with status 1 before any handler runs.
                        return new ExitStatus(1, new IllegalArgumentException("Unknown option --" + name));
                    }
                    if (option.arguments == null) {
                        // A flag is stored as "true"; a value given with '=' is ignored. A
                        // repeated option keeps its last value.
                        options.put(name, "true");
                    } else if (eq >= 0) {
                        options.put(name, arg.substring(eq + 1));
                    } else if (k + 1 < args.size()) {
                        // Takes the next argument as the value even when it starts with "--".
                        options.put(name, args.get(++k));
                    } else {
                        return new ExitStatus(1, new IllegalArgumentException("Option --" + name + " needs a value"));
                    }
                } else {
                    // Single dash arguments other than -h, such as "-x", are plain arguments.
                    plain.add(arg);
                }
            }

            final List<String> names = new ArrayList<>();
            for (int level = 0; level < path.size(); level++) {
                final Spec spec = path.get(level);
                names.add(spec.name);
                final boolean last = level == path.size() - 1;
                // The sub-command names below this level, then the plain arguments. With path a,
                // b, c and i = 2: a gets [b, c], b gets [c], c gets [], each followed by the plain
                // ones.
                final List<String> after = new ArrayList<>(args.subList(level, i));
                after.addAll(plain);
                final Request request = new Request(spec, String.join(" ", names), last, List.copyOf(after), options,
                    help, state, log);
                final Function<Request, ExitStatus> handler = instance.handlers.get(List.copyOf(names));
                ExitStatus status;
                try {
                    // A path with no handler hands on.
                    status = handler == null ? request.next() : handler.apply(request);
                } catch (final RuntimeException e) {
                    status = request.error(e);
                }
                // Identity check: only ExitStatus.NEXT goes on to the next level.
                if (status != ExitStatus.NEXT) {
                    return status;
                }
                // When the last handler also hands on, the command line names nothing that runs:
                // print usage and exit with status 1.
                if (last) {
                    state.out().println("Unknown command: " + String.join(" ", names) + " " + String.join(" ", plain));
                    request.usage();
                    return new ExitStatus(1, null);
                }
            }
            // The loop always returns at the last level, as the path always holds at least the
            // root.
            return new ExitStatus(1, null);
        }
    }
}
