package oracle.dbtools.extension.apex.api;

import java.util.List;

/**
 * Messages produced by an APEX import.
 */
public final class ApexImportResult {

    private final List<ApexImportMessage> messages;

    public ApexImportResult(List<ApexImportMessage> messages) {
        // Stored as an immutable copy; a null list or null element fails on construction.
        this.messages = List.copyOf( messages );
    }

    public List<ApexImportMessage> getMessages() {
        return messages;
    }

    /**
     * Determine whether the compiler produced any error messages.
     *
     * @return true when at least one {@link ApexImportMessage.Severity#ERROR} message exists
     */
    public boolean hasErrors() {
        // An empty message list yields false, as does a list with only warnings or info.
        return messages.stream().anyMatch( message -> message.getSeverity() == ApexImportMessage.Severity.ERROR );
    }

}
