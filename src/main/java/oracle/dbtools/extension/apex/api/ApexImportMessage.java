/*
 * Immutable compiler message from an APEX import: a severity of ERROR, WARNING or INFO, the
 * message text, the file it refers to, and a start and end position given as line and character
 * numbers.
 */
package oracle.dbtools.extension.apex.api;

/**
 * APEX import compiler message.
 */
public final class ApexImportMessage {

    /**
     * Message severity.
     */
    public enum Severity {
        ERROR,
        WARNING,
        INFO
    }

    /**
     * The four position values are stored as given, with no check that start precedes end or that
     * any of them is non-negative.
     */
    private final int startLine;
    private final int startCharacter;
    private final int endLine;
    private final int endCharacter;
    private final String fileName;
    private final String message;
    private final Severity severity;

    public ApexImportMessage(int startLine, int startCharacter, int endLine, int endCharacter, String fileName,
            String message, Severity severity) {
        this.startLine = startLine;
        this.startCharacter = startCharacter;
        this.endLine = endLine;
        this.endCharacter = endCharacter;
        this.fileName = fileName;
        this.message = message;
        this.severity = severity;
    }

    public int getStartLine() {
        return startLine;
    }

    public int getStartCharacter() {
        return startCharacter;
    }

    public int getEndLine() {
        return endLine;
    }

    public int getEndCharacter() {
        return endCharacter;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMessage() {
        return message;
    }

    public Severity getSeverity() {
        return severity;
    }

}
