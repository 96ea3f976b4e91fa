package oracle.dbtools.cmdline;

/**
 * The kind of value a command line option takes, as its usage shows it.
 */
public enum OptionArguments {
    /**
     * Usage prints the placeholder after the option name, e.g. "--name <folder>".
     */
    FOLDER("<folder>"), DB_POOL("<pool name>"), STRING("<string>");

    private final String placeholder;

    OptionArguments(final String placeholder) {
        this.placeholder = placeholder;
    }

    String placeholder() {
        return placeholder;
    }
}
