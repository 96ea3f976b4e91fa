package oracle.dbtools.cmdline;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.TextImpl;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A numbered choice: shows a heading and the options, and reads the number of one.
 */
public final class Prompt {
    private final Translatable heading;
    private final List<Translatable> options;

    private Prompt(final Translatable heading, final List<Translatable> options) {
        this.heading = heading;
        this.options = options;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Asks until the answer is the number of an option; an empty answer takes the default.
     *
     * @param defaultValue the number taken for an empty answer
     * @return the chosen number as text, or null at the end of the input
     */
    public TextOrTextSecret prompt(final CommandConsole console, final String defaultValue) {
        // The heading must be set before build; a null heading throws here.
        console.println(heading.toString());
        for (int i = 0; i < options.size(); i++) {
            // Options show numbered from 1, so the first option is "[1]".
            console.println("  [" + (i + 1) + "] " + options.get(i));
        }
        while (true) {
            final String answer = console.readLine("Choose [" + defaultValue + "]: ");
            // End of input returns null, otherwise the question would repeat forever.
            if (answer == null) {
                return null;
            }
            // A blank answer takes the default, which is not checked against the options; if it is
            // out of range, an empty answer asks again.
            final String chosen = answer.isBlank() ? defaultValue : answer.trim();
            // Only digits pass, so no sign or spaces reach parseInt. With three options "2" is
            // taken; "0", "4" and "-1" ask again.
            if (chosen.matches("[0-9]+") && Integer.parseInt(chosen) >= 1 && Integer.parseInt(chosen) <= options.size()) {
                // The trimmed answer as given, so " 02 " returns "02".
                return new TextImpl(chosen);
            }
        }
    }

    public static final class Builder {
        private Translatable heading;
        private final List<Translatable> options = new ArrayList<>();

        private Builder() {
        }

        public Builder headingInstruction(final Translatable heading) {
            this.heading = heading;
            return this;
        }

        public Builder addOption(final Translatable option) {
            options.add(option);
            return this;
        }

        public Prompt build() {
            return new Prompt(heading, List.copyOf(options));
        }
    }
}
