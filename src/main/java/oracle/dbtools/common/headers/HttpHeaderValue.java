package oracle.dbtools.common.headers;

import java.nio.charset.StandardCharsets;

/**
 * A header value made of parameters, e.g. {@code error="invalid_token", error_description="..."}.
 */
public final class HttpHeaderValue {

    private final String text;

    private HttpHeaderValue(final String text) {
        this.text = text;
    }

    /**
     * @return a builder of a header value
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Builds a header value.
     */
    public static final class Builder {
        private final StringBuilder text = new StringBuilder();

        private Builder() {
        }

        /**
         * Add a parameter whose value is written as a quoted string (for ASCII text).
         *
         * @param name  the parameter name
         * @param value the value
         * @return this builder
         */
        public Builder parameter(final String name, final String value) {
            // The value must not be null; the name is written as given, unchecked.
            separate().append(name).append("=\"");
            for (int i = 0; i < value.length(); ++i) {
                final char c = value.charAt(i);
                // A quote or backslash is escaped with a backslash so that it cannot end the
                // quoted string early.
                if (c == '"' || c == '\\') {
                    text.append('\\');
                }
                // Control characters and DEL cannot stand in a quoted string, so each becomes a
                // space; characters above 0x7e are written as they are.
                text.append(c < 0x20 || c == 0x7f ? ' ' : c);
            }
            text.append('"');
            return this;
        }

        /**
         * Add a parameter whose value may hold any characters, written as an extended value
         * (RFC 8187): {@code name*=UTF-8''percent-encoded-value}.
         *
         * @param name  the parameter name, without the star
         * @param value the value
         * @return this builder
         */
        public Builder extendedParameter(final String name, final String value) {
            separate().append(name).append("*=UTF-8''");
            for (final byte b : value.getBytes(StandardCharsets.UTF_8)) {
                // The mask is needed because byte is signed; without it 0xC3 would be -61 and
                // print wrongly.
                final int c = b & 0xff;
                // Only the attr-chars of RFC 8187 are written as they are; every other UTF-8 byte
                // is percent-encoded, e.g. a space gives "%20" and "é" (bytes C3 A9) gives
                // "%C3%A9".
                if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                        || "!#$&+-.^_`|~".indexOf(c) >= 0) {
                    text.append((char) c);
                } else {
                    text.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                            .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
                }
            }
            return this;
        }

        private StringBuilder separate() {
            // Puts ", " before every parameter but the first.
            if (text.length() > 0) {
                text.append(", ");
            }
            return text;
        }

        /**
         * @return the header value
         */
        public HttpHeaderValue build() {
            return new HttpHeaderValue(text.toString());
        }
    }
}
