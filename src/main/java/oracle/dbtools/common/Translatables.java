package oracle.dbtools.common;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Factories of {@link Translatable} values.
 */
public final class Translatables {

    private Translatables() {
    }

    /**
     * A text shown as is, in every locale.
     *
     * @param text the text
     * @return a translatable that always gives {@code text}
     */
    public static Translatable notTranslatable(final String text) {
        // No bundle and no arguments, so braces and quotes in the text are kept.
        return new TranslatableMessage(text);
    }
}
