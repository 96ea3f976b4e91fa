package oracle.dbtools.common.headers;

/**
 * The version of an entity read over HTTP, as its entity tag ({@code ETag}) gives it; its
 * {@code toString()} is the tag.
 */
public interface HttpEntityVersion {

    /**
     * @param tag an entity tag, may be null
     * @return the version the tag gives, null when there is no tag
     */
    static HttpEntityVersion of(final String tag) {
        // The instance does not override equals, so two versions of the same tag are not equal;
        // compare their toString instead.
        return tag == null ? null : new HttpEntityVersion() {
            @Override
            public String toString() {
                return tag;
            }
        };
    }
}
