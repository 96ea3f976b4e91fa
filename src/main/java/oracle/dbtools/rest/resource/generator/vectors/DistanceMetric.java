package oracle.dbtools.rest.resource.generator.vectors;

import java.util.Locale;

/**
 * The metrics the distance between vectors is measured with; each is written in SQL as its name.
 */
public enum DistanceMetric {
    COSINE, DOT, EUCLIDEAN, EUCLIDEAN_SQUARED, HAMMING, JACCARD, MANHATTAN;

    /**
     * @param text the name of a metric, in any case
     * @return the metric, null when the name is not one
     */
    public static DistanceMetric fromString(final String text) {
        if (text == null) {
            return null;
        }
        try {
            // Trimmed and upper-cased in the root locale, so " cosine " gives COSINE whatever the
            // default locale is.
            return valueOf(text.trim().toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException e) {
            return null;
        }
    }
}
