package oracle.dbtools.http.errors;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import oracle.dbtools.common.locale.LocalePreference;
import oracle.dbtools.common.util.Template;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Custom error pages from the {@code error.externalPath} folder: {@code <status>_<language>.html}
 * for the first preferred locale that has one, else {@code <status>.html}.
 */
class ExternalErrorPages {
    private final Log log;
    private final Path folder;

    ExternalErrorPages(final Log log, final Path folder) {
        this.log = log;
        this.folder = folder;
    }

    /**
     * @param status HTTP status
     * @param locales locales the client prefers
     * @return the page for the status, or null when there is none
     */
    Template template(final int status, final LocalePreference locales) {
        // No folder configured means no custom pages.
        if (folder == null) {
            return null;
        }
        // Locales are tried in preference order and the first existing page wins; only the
        // language is used, e.g. 404 with fr-CA looks for 404_fr.html.
        if (locales != null) {
            for (Locale locale : locales) {
                Template template = read(folder.resolve(status + "_" + locale.getLanguage() + ".html"));
                if (template != null) {
                    return template;
                }
            }
        }
        // Fallback when no language page exists, e.g. 404.html.
        return read(folder.resolve(status + ".html"));
    }

    private Template read(final Path page) {
        // A missing file or a directory yields null without logging.
        if (!Files.isRegularFile(page)) {
            return null;
        }
        try {
            return new Template(new String(Files.readAllBytes(page), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A read failure is logged and handled like a missing page, so the built-in page is
            // used.
            log.warning("Could not read error page " + page + ": " + e);
            return null;
        }
    }
}
