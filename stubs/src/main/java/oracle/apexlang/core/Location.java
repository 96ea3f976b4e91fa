/*
 * Stand-in for the APEXlang compiler library: a position (character offset) in a file.
 */
package oracle.apexlang.core;

public class Location {
    private final String filePath;
    private final int position;

    public Location(String filePath, int position) {
        this.filePath = filePath;
        this.position = position;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getPostion() {
        return position;
    }
}
