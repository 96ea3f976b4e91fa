/*
 * Stand-in for the APEXlang compiler library: a completion offered at a position of a source.
 */
package oracle.apexlang.core;

public class APEXLangSuggestion {
    private final String text;

    public APEXLangSuggestion(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
