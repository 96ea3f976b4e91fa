package oracle.dbtools.cmdline.io;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;

import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * Where a command reads its answers: the terminal, whose passwords are not echoed, or an input
 * stream read line by line (standard input of a non-interactive run).
 */
public final class CommandConsole {
    private final Secrets secrets;
    private final Console console;
    private final BufferedReader in;
    private final PrintStream out;

    private CommandConsole(final Secrets secrets, final Console console, final BufferedReader in, final PrintStream out) {
        this.secrets = secrets;
        this.console = console;
        this.in = in;
        this.out = out;
    }

    /**
     * @param console the terminal; when null (no terminal) the process's standard input and output
     */
    public static CommandConsole using(final Secrets secrets, final Console console) {
        // With no terminal, reads standard input line by line, so secrets are echoed like any
        // other answer.
        return console == null ? using(secrets, System.in, System.out)
                : new CommandConsole(secrets, console, null, null);
    }

    public static CommandConsole using(final Secrets secrets, final InputStream in, final PrintStream out) {
        // The input is decoded with the platform's default charset.
        return new CommandConsole(secrets, null, new BufferedReader(new InputStreamReader(in, Charset.defaultCharset())),
            out);
    }

    /**
     * @param prompt the text shown before the answer
     * @return the line entered, or null at the end of the input
     */
    public String readLine(final String prompt) {
        if (console != null) {
            // The prompt goes in as an argument to "%s", so a '%' in it is not read as a format.
            return console.readLine("%s", prompt);
        }
        out.print(prompt);
        // print writes no line end, so flush to show the prompt before readLine blocks.
        out.flush();
        try {
            return in.readLine();
        } catch (final IOException e) {
            // Read failures surface unchecked, so callers need not declare IOException.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return the secret entered, not echoed on a terminal, or null at the end of the input
     */
    public TextSecret readSecret(final String prompt) {
        final char[] text;
        if (console != null) {
            // readPassword does not echo, and returns null at the end of the input.
            text = console.readPassword("%s", prompt);
        } else {
            final String line = readLine(prompt);
            // Without a terminal, the secret is read as a plain line.
            text = line == null ? null : line.toCharArray();
        }
        return text == null ? null : secrets.textSecret(text);
    }

    public void println(final String text) {
        if (console != null) {
            // "%s%n" keeps a '%' in the text literal and ends the line with the platform
            // separator.
            console.printf("%s%n", text);
        } else {
            out.println(text);
        }
    }
}
