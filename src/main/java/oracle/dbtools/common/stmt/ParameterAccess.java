package oracle.dbtools.common.stmt;

import java.util.Locale;

import oracle.dbtools.raptor.datatypes.BindingMode;

/**
 * Whether a statement parameter passes a value in, out, or both.
 */
public enum ParameterAccess {
    IN(BindingMode.IN),
    OUT(BindingMode.OUT),
    INOUT(BindingMode.IN_OUT);

    private final BindingMode mode;

    ParameterAccess(final BindingMode mode) {
        this.mode = mode;
    }

    /**
     * The access of a text such as {@code IN}, {@code out}, {@code IN/OUT} or {@code INOUT}
     * @param text the text
     * @return the access, {@link #IN} for null or unknown text
     */
    public static ParameterAccess value(final String text) {
        if (text == null) {
            return IN;
        }
        // Whitespace, slashes and underscores are dropped before matching, so "in/out", "IN OUT"
        // and "in_out" all resolve to INOUT.
        final String normalized = text.replaceAll("[\\s/_]", "").toUpperCase(Locale.ROOT);
        for (final ParameterAccess access : values()) {
            if (access.name().equals(normalized)) {
                return access;
            }
        }
        // Unrecognised text such as "both" falls back to IN rather than failing.
        return IN;
    }

    /**
     * The data type binding mode of this access
     * @return the mode
     */
    public BindingMode asBindingMode() {
        return mode;
    }
}
