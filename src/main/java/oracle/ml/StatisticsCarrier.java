package oracle.ml;

/**
 * Size statistics of a collection or an index, as read from the dictionary or from a sample.
 * The setters return this so they can be chained.
 */
public class StatisticsCarrier {

    /**
     * All fields start at zero or false, so a carrier whose setters were never called reports zero
     * rows, sizes and extents, with allRows false.
     */
    private long numRows = 0L;
    private boolean allRows = false;
    private long dataSize = 0L;
    private long storageSize = 0L;
    private int blockSize = 0;
    private long numExtents = 0L;

    /**
     * allRows tells whether numRows counts every row or only a sample.
     */
    public StatisticsCarrier setRows(long numRows, boolean allRows) {
        // Both values are stored exactly as given and no range check is made, so a zero or
        // negative row count is kept unchanged.
        this.numRows = numRows;
        this.allRows = allRows;
        return this;
    }

    public StatisticsCarrier setDataSize(long dataSize) {
        this.dataSize = dataSize;
        return this;
    }

    public StatisticsCarrier setStorageSize(long storageSize) {
        this.storageSize = storageSize;
        return this;
    }

    public StatisticsCarrier setBlockSize(int blockSize) {
        this.blockSize = blockSize;
        return this;
    }

    public StatisticsCarrier setNumExtents(long numExtents) {
        this.numExtents = numExtents;
        return this;
    }

    public long getNumRows() {
        return numRows;
    }

    public boolean isAllRows() {
        return allRows;
    }

    public long getDataSize() {
        return dataSize;
    }

    public long getStorageSize() {
        return storageSize;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public long getNumExtents() {
        return numExtents;
    }
}
