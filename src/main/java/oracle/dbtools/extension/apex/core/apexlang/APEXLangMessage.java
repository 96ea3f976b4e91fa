/*
 * Holds one immutable message about an APEXlang application, made only through the nested Builder:
 * builder() returns a blank builder, each setter stores one field and returns the same builder for
 * chaining, and build() copies every field into a new message. Fields left unset stay null, and
 * unset positions stay 0. toString renders the status, then the file position when a filename is
 * set, then the text.
 */
package oracle.dbtools.extension.apex.core.apexlang;

import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.APEXLangWarning;

/**
 * A message about an APEXlang application (an error, warning or information), with the range of a
 * file it is about (0-based lines) when it is about one.
 */
public final class APEXLangMessage {
    /** How serious a message is */
    public enum Status {
        /**
         * toString prints the constant name as written, e.g. Error.
         */
        Error, Warning, Info
    }

    private final Status status;
    private final APEXLangSyntaxError.ErrorType errorType;
    private final APEXLangWarning.WarningType warningType;
    /**
     * Lines are 0-based; only startLine is shifted to 1-based when printed.
     */
    private final int startLine;
    private final int startCharacter;
    private final int endLine;
    private final int endCharacter;
    private final String filename;
    private final String message;

    /**
     * Copies the builder's values, so changing the builder later leaves this message as it is.
     */
    private APEXLangMessage(Builder builder) {
        this.status = builder.status;
        this.errorType = builder.errorType;
        this.warningType = builder.warningType;
        this.startLine = builder.startLine;
        this.startCharacter = builder.startCharacter;
        this.endLine = builder.endLine;
        this.endCharacter = builder.endCharacter;
        this.filename = builder.filename;
        this.message = builder.message;
    }

    /**
     * @return a builder of a message
     */
    public static Builder builder() {
        return new Builder();
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Example: status Error, filename a.apx, startLine 4, startCharacter 2, message m gives
        // "Error a.apx:5:2 m"; with no filename it gives "Error m". The character is printed as
        // stored.
        return status + (filename == null ? "" : " " + filename + ":" + (startLine + 1) + ":" + startCharacter) + " " + message;
    }

    /**
     * Builds a message
     */
    public static final class Builder {
        private Status status;
        private APEXLangSyntaxError.ErrorType errorType;
        private APEXLangWarning.WarningType warningType;
        private int startLine;
        private int startCharacter;
        private int endLine;
        private int endCharacter;
        private String filename;
        private String message;

        /**
         * Private, so builder() is the only way to get one.
         */
        private Builder() {
        }

        public Builder status(Status value) {
            this.status = value;
            return this;
        }

        public Builder errorType(APEXLangSyntaxError.ErrorType value) {
            this.errorType = value;
            return this;
        }

        public Builder warningType(APEXLangWarning.WarningType value) {
            this.warningType = value;
            return this;
        }

        public Builder startLine(int value) {
            this.startLine = value;
            return this;
        }

        public Builder startCharacter(int value) {
            this.startCharacter = value;
            return this;
        }

        public Builder endLine(int value) {
            this.endLine = value;
            return this;
        }

        public Builder endCharacter(int value) {
            this.endCharacter = value;
            return this;
        }

        public Builder filename(String value) {
            this.filename = value;
            return this;
        }

        public Builder message(String value) {
            this.message = value;
            return this;
        }

        /**
         * Can be called again to build further messages from the same values.
         */
        public APEXLangMessage build() {
            return new APEXLangMessage(this);
        }
    }
}
