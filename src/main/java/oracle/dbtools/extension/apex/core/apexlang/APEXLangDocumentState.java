package oracle.dbtools.extension.apex.core.apexlang;

import java.net.URI;
import java.util.Locale;

/**
 * A source file of an APEXlang application open in an editor, at a version, with the application
 * it belongs to.
 */
public class APEXLangDocumentState {
    private final String text;
    private final int version;
    private final URI uri;
    private final APEXLangApplicationState application;
    private final Locale locale;
    private final System.Logger logger;

    /**
     * @param text the text of the document
     * @param version the version of the document
     * @param uri the document
     * @param application the application it belongs to
     * @param locale the locale for formatting numbers, null for the default
     * @param logger the log of errors, may be null
     */
    public APEXLangDocumentState(String text, int version, URI uri, APEXLangApplicationState application, Locale locale,
            System.Logger logger) {
        this.text = text;
        this.version = version;
        this.uri = uri;
        this.application = application;
        // The default is read once here, so a later change of the JVM default does not affect this
        // document.
        this.locale = locale == null ? Locale.getDefault() : locale;
        // Unlike the locale, a null logger stays null.
        this.logger = logger;
    }
}
