package oracle.dbtools.common.locale;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletRequest;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Finds the locales a client prefers, from the {@code Accept-Language} header of its request.
 */
@Provides
@ApplicationScoped
public class LocalePreferences {

    /** The shared instance */
    public static final LocalePreferences INSTANCE = new LocalePreferences();

    /**
     * @param request a request
     * @return the locales of the request's {@code Accept-Language} header, most preferred first,
     *         or the server's default locale when the request names none
     */
    public LocalePreference preference(final ServletRequest request) {
        final List<Locale> locales = new ArrayList<>();
        // A null enumeration is treated like an empty one.
        final Enumeration<Locale> requested = request.getLocales();
        while (requested != null && requested.hasMoreElements()) {
            final Locale locale = requested.nextElement();
            // Null entries are skipped. A duplicate locale is dropped, so each locale keeps its
            // first and most preferred position.
            if (locale != null && !locales.contains(locale)) {
                locales.add(locale);
            }
        }
        // The list is never empty, so firstPreference can take element 0 without a check.
        if (locales.isEmpty()) {
            locales.add(Locale.getDefault());
        }
        // The list is read-only, so no holder of a Preference can change it.
        return new Preference(Collections.unmodifiableList(locales));
    }

    private static final class Preference implements LocalePreference {
        private final List<Locale> locales;

        Preference(final List<Locale> locales) {
            this.locales = locales;
        }

        @Override
        public Iterator<Locale> iterator() {
            return locales.iterator();
        }

        @Override
        public Locale firstPreference() {
            // Element 0 always exists, because preference() never builds an empty list.
            return locales.get(0);
        }

        @Override
        public String toString() {
            return locales.toString();
        }
    }
}
