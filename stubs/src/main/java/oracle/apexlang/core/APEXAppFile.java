/*
 * Stand-in for the APEXlang compiler library: a source file of an APEXlang application, held as
 * text; subclasses may read their content on demand.
 */
package oracle.apexlang.core;

import java.nio.charset.StandardCharsets;

public class APEXAppFile {
    private final String content;

    public APEXAppFile(String content) {
        this.content = content;
    }

    protected APEXAppFile() {
        this.content = null;
    }

    public byte[] getContentBytes() {
        return content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8);
    }

    public String getContentString() {
        return new String(getContentBytes(), StandardCharsets.UTF_8);
    }
}
