package oracle.dbtools.rest.vectors;

/**
 * Names the resource bundle of the messages of the vector search of REST enabled objects
 * ({@code oracle/dbtools/rest/vectors/VectorSearchMessages.properties}); messages are built with
 * {@link oracle.dbtools.common.TranslatableMessage} and this class.
 */
public final class VectorSearchMessages {
    /**
     * Holds no state; the class serves only as a name for its bundle.
     */
    private VectorSearchMessages() {
    }
}
