package oracle.dbtools.rest.script.model;

import jakarta.json.JsonObject;

/**
 * The options of an export of a query's rows, as the export request gives them: the format and
 * how its files are laid out. An option not given takes the format's default; the header row is written unless {@code header} is false.
 */
public final class ExportDetails {
    /**
     * Held as given and read on every call; an option that is absent or of another JSON type reads
     * as its default.
     */
    private final JsonObject options;

    /**
     * @param options the export options by name: {@code format}, {@code header}, {@code delimiter},
     *            {@code leftEnclosure}, {@code rightEnclosure}, {@code separateDataFile},
     *            {@code encoding}, {@code deployCloud}, {@code lineTerminator}, {@code tableName},
     *            {@code queryName}, {@code querySaved}, {@code dataName}, {@code insertCommit},
     *            {@code rowInterval}, {@code compressed}
     */
    public ExportDetails(final JsonObject options) {
        this.options = options;
    }

    public String format() {
        // Null when absent, leaving the choice of format to the caller.
        return options.getString("format", null);
    }

    public boolean header() {
        // The one flag that defaults to on: an absent or non-boolean header gives true.
        return options.getBoolean("header", true);
    }

    public String delimiter() {
        return options.getString("delimiter", null);
    }

    public String leftEnclosure() {
        return options.getString("leftEnclosure", null);
    }

    public String rightEnclosure() {
        return options.getString("rightEnclosure", null);
    }

    public boolean separateDataFile() {
        return options.getBoolean("separateDataFile", false);
    }

    public String encoding() {
        return options.getString("encoding", null);
    }

    public boolean isDeployCloud() {
        return options.getBoolean("deployCloud", false);
    }

    public String lineTerminator() {
        return options.getString("lineTerminator", null);
    }

    public String tableName() {
        return options.getString("tableName", null);
    }

    public String queryName() {
        return options.getString("queryName", null);
    }

    public boolean isQuerySaved() {
        return options.getBoolean("querySaved", false);
    }

    public String dataName() {
        return options.getString("dataName", null);
    }

    public boolean isInsertCommit() {
        return options.getBoolean("insertCommit", false);
    }

    public int rowInterval() {
        // 0 when absent or not a number; a fraction is cut to its integer part, so 2.9 reads as 2.
        return options.getInt("rowInterval", 0);
    }

    public boolean isCompressed() {
        return options.getBoolean("compressed", false);
    }
}
