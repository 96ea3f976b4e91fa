/*
 * Parses the command line and either starts the standalone server or runs a named command. run
 * first strips an optional leading "--config <folder>" pair, and the next word picks the action.
 * "serve" builds a server through serve and blocks in join until the server stops. Any other word
 * is matched against the Command annotation of the CommandProvider services of a newly built
 * application context. Every usage error yields status 2, and main exits the JVM only on a
 * non-zero status.
 */
package oracle.dbtools.standalone;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.WebApplicationEntryPoint;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * The program's entry point:
 * <pre>
 * Launcher --config &lt;folder&gt; serve [--port &lt;port&gt;]
 * Launcher --config &lt;folder&gt; &lt;command&gt; [arguments...]
 * </pre>
 * {@code serve} starts the standalone server over the configuration folder; its global settings
 * ({@code <folder>/global/settings.xml}) are the server's properties, {@code jetty.port} defaulting
 * to 8080. Any other command runs the {@link CommandProvider} whose {@link Command} has that name.
 */
public final class Launcher {
    /**
     * Used only when no --port is given and neither jetty.port nor jetty.secure.port is set.
     */
    private static final int DEFAULT_PORT = 8080;

    private Launcher() {
    }

    /**
     * @param args the arguments
     * @throws Exception if the server cannot start or the command fails
     */
    public static void main(String[] args) throws Exception {
        int status = run(args, System.out, System.err);
        if (status != 0) {
            // On status zero, main returns normally instead of forcing an exit.
            System.exit(status);
        }
    }

    static int run(String[] args, PrintStream out, PrintStream err) throws Exception {
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        Path folder = null;
        // "--config" is recognised only as the first word and only with a value after it.
        // ["--config", "/cfg", "serve"] leaves ["serve"], while ["serve", "--config", "/cfg"]
        // keeps all three words, and serve then rejects them.
        if (rest.size() >= 2 && "--config".equals(rest.get(0))) {
            folder = Paths.get(rest.get(1));
            rest = rest.subList(2, rest.size());
        }
        // Reached with no arguments at all, or with only "--config <folder>".
        if (rest.isEmpty()) {
            return usage(err);
        }
        Log log = FallbackLog.log();
        // Without --config, conf stays null: serve then skips the global settings, and the
        // application context is built with null.
        ConfigurationContext conf = folder == null ? null : ConfigurationContext.folder(log, folder);
        String command = rest.get(0);
        List<String> commandArgs = rest.subList(1, rest.size());
        if ("serve".equals(command)) {
            StandaloneServer server = serve(log, conf, commandArgs);
            // Null means serve rejected its arguments.
            if (server == null) {
                return usage(err);
            }
            out.println("Started " + server.base());
            server.join();
            return 0;
        }
        // The application context is closed whether a provider ran or none matched.
        try (ApplicationContext app = WebApplicationEntryPoint.builder(log, conf).build()) {
            // The first provider whose annotation name equals the command wins. Providers without
            // a Command annotation are skipped.
            for (CommandProvider provider : app.services().acquireAll(TypeQualifier.provides(CommandProvider.class), true)) {
                Command declared = provider.getClass().getAnnotation(Command.class);
                if (declared != null && declared.name().equals(command)) {
                    return provider.execute(commandArgs);
                }
            }
        }
        err.println("Unknown command: " + command);
        return usage(err);
    }

    static StandaloneServer serve(Log log, ConfigurationContext conf, List<String> args) throws IOException {
        Integer port = null;
        // Only "--port <n>" pairs are accepted. Any other word, a trailing "--port" with no value,
        // or a non-numeric value makes serve return null. When the pair repeats, the last one
        // wins, so ["--port", "9090"] gives 9090 and ["--port", "x"] gives null.
        for (int i = 0; i < args.size(); ++i) {
            if ("--port".equals(args.get(i)) && i + 1 < args.size()) {
                try {
                    // The pre-increment consumes the value, so the loop does not read it as an
                    // option.
                    port = Integer.valueOf(args.get(++i));
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                return null;
            }
        }
        Properties properties = new Properties();
        StandaloneConfiguration.Builder builder = new StandaloneConfiguration.Builder().log(log);
        if (conf != null) {
            SecureConfiguration global = conf.globalSettings();
            for (String name : global.propertyNames()) {
                // Null values are skipped because Properties.setProperty throws on a null value.
                if (global.get(name) != null) {
                    properties.setProperty(name, global.get(name));
                }
            }
            builder.using(conf, properties);
        }
        // An explicit --port always applies. Otherwise 8080 is set only when neither port property
        // is configured, leaving any configured port to the builder.
        if (port != null) {
            builder.httpPort(port);
        } else if (properties.getProperty("jetty.port") == null && properties.getProperty("jetty.secure.port") == null) {
            builder.httpPort(DEFAULT_PORT);
        }
        return builder.build().start();
    }

    private static int usage(PrintStream err) {
        err.println("Usage: Launcher --config <folder> serve [--port <port>]");
        err.println("       Launcher --config <folder> <command> [arguments...]");
        return 2;
    }
}
