/*
 * Stand-in for the GraalVM polyglot API's Source (the engine runs on Mozilla Rhino, see Context):
 * the text of a script with its language and name, read whole when built.
 */
package org.graalvm.polyglot;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

public final class Source {
    private final String language;
    private final String name;
    private final String characters;

    private Source(final String language, final String name, final String characters) {
        this.language = language;
        this.name = name;
        this.characters = characters;
    }

    /**
     * @param language the language of the script
     * @param source the text of the script, read when the source is built
     * @param name the name of the script, shown in its errors
     * @return a builder of the source
     */
    public static Builder newBuilder(final String language, final Reader source, final String name) {
        return new Builder(language, source, name);
    }

    /** @return the number of characters of the script */
    public int getLength() {
        return characters.length();
    }

    /**
     * These getters are package-private here but public in GraalVM's Source.
     */
    String getLanguage() {
        return language;
    }

    String getName() {
        return name;
    }

    String getCharacters() {
        return characters;
    }

    /** Builds a {@link Source}. */
    public static final class Builder {
        private final String language;
        private final Reader reader;
        private final String name;

        private Builder(final String language, final Reader reader, final String name) {
            this.language = language;
            this.reader = reader;
            this.name = name;
        }

        /**
         * @return the source, with the whole text of the reader
         * @throws IOException when the text cannot be read
         */
        public Source build() throws IOException {
            final StringWriter text = new StringWriter();
            reader.transferTo(text);
            return new Source(language, name, text.toString());
        }
    }
}
