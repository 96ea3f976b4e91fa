package oracle.dbtools.extension.apex.command;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

/**
 * A command of the tool whose option values can be set after it was parsed.
 */
public class MutableCommand {
    private final ISQLCommand command;
    /**
     * The values are set only through setOptionValue. Parsing the command does not fill this map.
     */
    private final Map<Id, Object> values = new HashMap<>();

    /**
     * @param command the command as the tool parsed it, null for a command built in code
     */
    public MutableCommand(ISQLCommand command) {
        this.command = command;
    }

    /**
     * @param id an option
     * @return its value, null when not set
     */
    public Object getOptionValue(Id id) {
        return values.get(id);
    }

    /**
     * @param id an option
     * @param value its value
     */
    public void setOptionValue(Id id, Object value) {
        values.put(id, value);
    }

    /**
     * @param id a flag option
     * @return true if the command line names the flag ({@code -split})
     */
    public boolean isFlagSet(Id id) {
        // A command built in code, or one without SQL text, has no flags set.
        if (command == null || command.getSql() == null) {
            return false;
        }
        // The SQL text is split on whitespace, and each word is compared whole against the dash
        // and option name.
        for (String word : command.getSql().split("\\s+")) {
            if (word.toUpperCase(Locale.ROOT).equals("-" + id.getName())) {
                return true;
            }
        }
        return false;
    }
}
