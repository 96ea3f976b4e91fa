package oracle.dbtools.common.locale;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Chooses texts and resources in the locales a client prefers.
 */
public final class Localization {

    private final LocalePreference preference;

    private Localization(final LocalePreference preference) {
        this.preference = preference;
    }

    /**
     * @param request a request
     * @return the localization for the locales the request prefers
     */
    public static Localization choose(final HttpServletRequest request) {
        return new Localization(LocalePreferences.INSTANCE.preference(request));
    }

    /**
     * A resource {@code dir/name.ext} is looked up first in its most specific localized form for
     * each preferred locale ({@code dir/name_fr_CA.ext}, then {@code dir/name_fr.ext}), and last
     * as it is named.
     *
     * @param resources a set of resources
     * @return the same set, with each resource in the preferred locale where one exists
     */
    public Resources resources(final Resources resources) {
        // The first candidate that exists wins. The result is null only when even the name as
        // given is missing.
        return name -> {
            for (final String candidate : candidates(name)) {
                final Resource resource = resources.get(candidate);
                if (resource != null) {
                    return resource;
                }
            }
            return null;
        };
    }

    /**
     * @param text a text
     * @return the text in the first preferred locale that has it; null when {@code text} is null
     */
    public String localize(final Translatable text) {
        return text == null ? null : text.toString(preference);
    }

    /**
     * E.g. with preferences fr_CA then en, img/logo.png gives img/logo_fr_CA.png, img/logo_fr.png,
     * img/logo_en.png, img/logo.png. A name without an extension gets the suffix at its end.
     */
    private List<String> candidates(final String name) {
        final int slash = name.lastIndexOf('/');
        final int dot = name.lastIndexOf('.');
        // A dot before the last slash belongs to a directory, not an extension: a.b/name has no
        // extension.
        final boolean hasExtension = dot > slash;
        final String stem = hasExtension ? name.substring(0, dot) : name;
        final String extension = hasExtension ? name.substring(dot) : "";
        final List<String> candidates = new ArrayList<>();
        for (final Locale locale : preference) {
            // A locale with a country but no language gives an empty language part, e.g. name__CA.
            if (!locale.getCountry().isEmpty()) {
                candidates.add(stem + "_" + locale.getLanguage() + "_" + locale.getCountry() + extension);
            }
            if (!locale.getLanguage().isEmpty()) {
                candidates.add(stem + "_" + locale.getLanguage() + extension);
            }
        }
        candidates.add(name);
        return candidates;
    }
}
