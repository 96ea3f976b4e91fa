/*
 * Computes entity tags as the quoted Base64 text of a SHA-256 digest of the bytes, and checks a
 * comma-separated tag list from a conditional header against one tag.
 */
package oracle.dbtools.http.etags;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import oracle.dbtools.common.util.Base64;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.servlet.EntityTags;

/**
 * Entity tags as a SHA-256 digest of a representation, and the matching of the tags that
 * {@code If-Match} and {@code If-None-Match} headers list.
 */
@Provides
public class EntityTagsProvider implements EntityTags {
    private static final String ANY = "*";
    private static final String WEAK = "W/";

    @Override
    public String entityTag(final byte[] representation) {
        try {
            // The quotes are part of the tag, so it can be compared literally with the quoted tags
            // that headers list.
            return '"' + Base64.byteArrayToSafeBase64(MessageDigest.getInstance("SHA-256").digest(representation)) + '"';
        } catch (final NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean matches(final String condition, final String entityTag) {
        // A missing header or tag never matches.
        if (condition == null || entityTag == null) {
            return false;
        }
        // Entries are trimmed and lose any W/ prefix, so `W/"a", "b"` matches tag `"a"` or `"b"`,
        // and an entry `*` matches any tag.
        for (String tag : condition.split(",")) {
            tag = tag.trim();
            if (tag.startsWith(WEAK)) {
                tag = tag.substring(WEAK.length());
            }
            if (ANY.equals(tag) || tag.equals(entityTag)) {
                return true;
            }
        }
        return false;
    }
}
