package oracle.dbtools.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * Messages are looked up in the bundle named after a class, in the preferred locale, and formatted.
 */
class TranslatableMessageTest {

    @Test
    void looksUpThePreferredLocaleAndFallsBackToDefaultTextThenKey() {
        // The empty default text means a missing key shows the key itself; "Ann" and 3 are the
        // format arguments.
        final TranslatableMessage greeting = new TranslatableMessage(TranslatableMessageTest.class, "greeting", "", "Ann", 3);
        // French is tried first, so the bundle named after this class needs a French entry for
        // "greeting".
        assertEquals("Bonjour Ann, vous avez 3 messages", greeting.toString(List.of(Locale.FRENCH, Locale.ENGLISH)));
        assertEquals("Hello Ann, you have 3 messages", greeting.toString(Locale.ENGLISH));
        // A missing key falls back to the default text; with no argument given, {0} stays as
        // written.
        assertEquals("Missing {0}", new TranslatableMessage(TranslatableMessageTest.class, "absent", "Missing {0}")
                .toString(Locale.ENGLISH));
        assertEquals("absent", new TranslatableMessage(TranslatableMessageTest.class, "absent", "").toString(Locale.ENGLISH));
        // a plain text is shown as given, quotes and braces included
        assertEquals("It's {odd}", Translatables.notTranslatable("It's {odd}").toString(Locale.ENGLISH));
    }
}
