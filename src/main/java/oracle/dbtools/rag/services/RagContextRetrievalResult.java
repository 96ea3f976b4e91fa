package oracle.dbtools.rag.services;

/**
 * The passages of a RAG table nearest to a prompt.
 */
public final class RagContextRetrievalResult {

    /**
     * Counts only non-blank passages, so it may be below TOP_K. It equals the number of parts in
     * aggregatedText.
     */
    private final int resultCount;
    private final String aggregatedText;

    /**
     * Package-private, so only the retrieval service creates results.
     */
    RagContextRetrievalResult(final int resultCount, final String aggregatedText) {
        this.resultCount = resultCount;
        this.aggregatedText = aggregatedText;
    }

    /**
     * @return how many passages were found
     */
    public int resultCount() {
        return resultCount;
    }

    /**
     * @return the passages, nearest first, separated by blank lines
     */
    public String aggregatedText() {
        return aggregatedText;
    }
}
