package oracle.dbtools.common.stmt;

import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.raptor.datatypes.DataType;

/**
 * SQL text that binds its parameters by name ({@code :name}, outside literals and comments), with
 * the parameters it declares. Bind names are matched without regard to case. A statement iterates
 * over the names of its parameters: those the text binds, in the order they first appear, then the
 * declared ones the text does not bind.
 */
public final class Statement implements Iterable<String> {
    private final String text;
    private final Map<String, Parameter> parameters;
    private final List<Bind> binds;

    private Statement(final String text, final Map<String, Parameter> parameters) {
        this.text = text;
        // Copied into an insertion-ordered map and wrapped, so later changes to the builder's map
        // do not reach this statement and declaration order is kept for iteration.
        this.parameters = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
        // Binds are found once, here; encode, bindNames, usesParameter and iterator all read this
        // list.
        this.binds = binds(text);
    }

    /**
     * The statement's text as JDBC takes it: each bind replaced by {@code ?}
     * @param stmt the statement
     * @return the text
     */
    public static String encode(final Statement stmt) {
        final StringBuilder b = new StringBuilder(stmt.text.length());
        int last = 0;
        for (final Bind bind : stmt.binds) {
            // Each bind, colon included, becomes '?' and the text between binds is copied as is,
            // e.g. "select :a, :b" becomes "select ?, ?".
            b.append(stmt.text, last, bind.start).append('?');
            last = bind.end;
        }
        return b.append(stmt.text.substring(last)).toString();
    }

    /**
     * The statement's text, binds included
     * @return the text
     */
    public String text() {
        return text;
    }

    /**
     * A parameter of the statement
     * @param name its name
     * @return the declared parameter, or an inbound parameter of {@link UnknownParameterType} for a
     *         name that is bound but not declared
     */
    public Parameter parameter(final String name) {
        final Parameter declared = parameters.get(key(name));
        // Undeclared names are not stored; each call returns a new parameter.
        return declared != null ? declared : new ParameterImpl(name, UnknownParameterType.class, null, null, ParameterAccess.IN, false);
    }

    /**
     * Whether the text binds a parameter
     * @param name the parameter's name
     * @return true when it does
     */
    public boolean usesParameter(final String name) {
        final String key = key(name);
        // Compares by key, so "ID" matches a bind written ":id".
        return binds.stream().anyMatch(b -> key(b.name).equals(key));
    }

    /**
     * The columns whose generated values an insert of this statement returns
     * @return the column names, none: no statement asks for generated values
     */
    public Iterable<String> generatedColumns() {
        return List.of();
    }

    /**
     * The parameter names of the binds in the text, one per bind, in order
     * @return the names
     */
    List<String> bindNames() {
        final List<String> names = new ArrayList<>(binds.size());
        for (final Bind bind : binds) {
            names.add(bind.name);
        }
        return names;
    }

    @Override
    public Iterator<String> iterator() {
        // Keys remove duplicates without regard to case; the first spelling in the text wins, e.g.
        // ":Id" then ":ID" yields only "Id".
        final Set<String> keys = new LinkedHashSet<>();
        final List<String> names = new ArrayList<>();
        for (final Bind bind : binds) {
            if (keys.add(key(bind.name))) {
                names.add(bind.name);
            }
        }
        // Declared parameters the text never binds come after, in declaration order.
        for (final Parameter p : parameters.values()) {
            if (keys.add(key(p.name()))) {
                names.add(p.name());
            }
        }
        return Collections.unmodifiableList(names).iterator();
    }

    /**
     * Start a statement like this one
     * @return a builder holding this statement's text and parameters
     */
    public Builder modify() {
        return new Builder(text, parameters);
    }

    @Override
    public String toString() {
        return text;
    }

    static String key(final String name) {
        // Locale.ROOT keeps keys independent of the default locale; every null name maps to the
        // same key.
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }

    private static List<Bind> binds(final String text) {
        final List<Bind> binds = new ArrayList<>();
        // Only TEXT tokens are scanned, so colons inside literals and comments start no bind.
        final LiteralTextFilter tokens = new LiteralTextFilter(text, true);
        int offset = 0;
        while (tokens.hasNext()) {
            final LiteralTextFilter.TextToken token = tokens.next();
            final CharSequence t = token.text();
            if (token.type() == LiteralTextFilter.TokenType.TEXT) {
                for (int i = 0; i < t.length(); i++) {
                    // A colon right after another colon starts no bind, so "x::int" holds no bind.
                    if (t.charAt(i) == ':' && (i == 0 || t.charAt(i - 1) != ':')) {
                        int end = i + 1;
                        while (end < t.length() && isNameChar(t.charAt(end))) {
                            end++;
                        }
                        // A colon with no name after it, e.g. in ":=", is not a bind.
                        if (end > i + 1) {
                            binds.add(new Bind(t.subSequence(i + 1, end).toString(), offset + i, offset + end));
                            // Resumes after the name; the loop's i++ lands on end.
                            i = end - 1;
                        }
                    }
                }
            }
            // Bind offsets are right only if the token texts, laid end to end, make up the whole
            // text.
            offset += t.length();
        }
        return binds;
    }

    private static boolean isNameChar(final char c) {
        // Letters, digits, '_', '$' and '#' form names, e.g. ":a$1" binds "a$1".
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    /**
     * A bind in the text.
     */
    private static final class Bind {
        private final String name;
        private final int start;
        private final int end;

        Bind(final String name, final int start, final int end) {
            this.name = name;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * A parameter of a statement.
     */
    public interface Parameter {
        String name();

        /**
         * The Java type its values are bound as
         * @return the type, {@link UnknownParameterType} when not declared
         */
        Class<?> type();

        /**
         * What its values stand for, when more than their type tells, e.g. a generated identity
         * @return the logical type, null when none
         */
        Class<?> logicalType();

        ParameterAccess access();

        /**
         * The database data type its values are bound as
         * @return the data type, null when bound by its Java type
         */
        DataType datatype();

        /**
         * Whether the parameter was declared by default rather than by its statement's author
         * @return true when defaulted
         */
        boolean defaulted();

        Builder modify();

        /**
         * Whether values are passed in
         * @return true for IN and INOUT
         */
        default boolean inbound() {
            return access() != ParameterAccess.OUT;
        }

        /**
         * Convert a value to this parameter's type: text becomes a reader of its characters for a
         * {@link Reader} (CLOB) parameter, text and numbers are converted to the type, an
         * enum constant becomes its name, the elements of an array are converted one by one, and
         * any other value is left as it is
         * @param value the value
         * @return the converted value
         */
        default Object cast(final Object value) {
            final Class<?> type = type();
            // Enum constants become their name before any other check, even when the parameter's
            // type is that enum.
            if (value instanceof Enum) {
                return ((Enum<?>) value).name();
            }
            // Untyped parameters and values already of the type pass through unchanged.
            if (value == null || type == null || type == UnknownParameterType.class || type.isInstance(value)) {
                return value;
            }
            // Null elements stay null; every other element is converted to the component type by
            // PrimitiveTypes.valueOf.
            if (type.isArray() && value.getClass().isArray()) {
                final int length = Array.getLength(value);
                final Object array = Array.newInstance(type.getComponentType(), length);
                for (int i = 0; i < length; i++) {
                    final Object element = Array.get(value, i);
                    Array.set(array, i, element == null ? null : PrimitiveTypes.valueOf(element, type.getComponentType()));
                }
                return array;
            }
            // Checked before the general text conversion, so Reader parameters get a StringReader
            // of the text.
            if (value instanceof CharSequence && type == Reader.class) {
                return new StringReader(value.toString());
            }
            // Other values, e.g. a Date for a String parameter, are returned unchanged.
            if (value instanceof CharSequence || value instanceof Number && PrimitiveTypes.isNumeric(type)) {
                return PrimitiveTypes.valueOf(value, type);
            }
            return value;
        }

        /**
         * Builds a {@link Parameter}.
         */
        interface Builder {
            Builder access(ParameterAccess access);

            Builder name(String name);

            Builder type(Class<?> type);

            /**
             * @param type the Java type
             * @param logicalType what the values stand for
             * @return this builder
             */
            Builder type(Class<?> type, Class<?> logicalType);

            Builder type(DataType datatype);

            Builder defaulted(boolean defaulted);

            Parameter build();
        }
    }

    /**
     * Builds a {@link Statement}.
     */
    public static final class Builder {
        private final StringBuilder text;
        private final Map<String, Parameter> parameters;

        Builder() {
            // Starts with no text and no parameters.
            this("", Map.of());
        }

        private Builder(final String text, final Map<String, Parameter> parameters) {
            this.text = new StringBuilder(text);
            // A copy, so changes to this builder never reach the statement it was made from.
            this.parameters = new LinkedHashMap<>(parameters);
        }

        public Builder append(final CharSequence text) {
            this.text.append(text);
            return this;
        }

        public Builder prepend(final CharSequence text) {
            // Binds are found only when build() runs, so prepended text may itself hold binds.
            this.text.insert(0, text);
            return this;
        }

        /**
         * Replace the text
         * @param text the new text
         * @return this builder
         */
        public Builder content(final CharSequence text) {
            this.text.setLength(0);
            this.text.append(text);
            return this;
        }

        /**
         * Declare an inbound parameter whose values are bound as the type they have
         * @param name the name
         * @return this builder
         */
        public Builder parameter(final String name) {
            return parameter(name, UnknownParameterType.class);
        }

        public Builder parameter(final String name, final Class<?> type) {
            return parameter(name, type, ParameterAccess.IN);
        }

        public Builder parameter(final String name, final Class<?> type, final ParameterAccess access) {
            return parameter(name, new ParameterImpl(name, type, null, null, access, false));
        }

        public Builder parameter(final String name, final DataType datatype, final ParameterAccess access) {
            return parameter(name, new ParameterImpl(name, UnknownParameterType.class, null, datatype, access, false));
        }

        public Builder parameter(final String name, final Parameter parameter) {
            // Keyed without regard to case, so declaring a name again in any case replaces the
            // earlier parameter; the key comes from the name argument, not from parameter.name().
            parameters.put(key(name), parameter);
            return this;
        }

        public Statement build() {
            return new Statement(text.toString(), parameters);
        }
    }
}
