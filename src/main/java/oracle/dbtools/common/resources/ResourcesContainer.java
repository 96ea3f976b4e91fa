package oracle.dbtools.common.resources;

/**
 * The resources of another set that lie under a base path: the resource {@code name} of this set
 * is the resource {@code base + name} of the other.
 */
public final class ResourcesContainer implements Resources {

    private final Resources resources;
    private final String base;

    private ResourcesContainer(final Resources resources, final String base) {
        this.resources = resources;
        this.base = base;
    }

    /**
     * @param resources the set the resources are taken from
     * @return a builder of the container
     */
    public static Builder builder(final Resources resources) {
        return new Builder(resources);
    }

    @Override
    public Resource get(final String name) {
        // The base is empty or ends with "/", and the name's own leading slash is dropped. So base
        // "css/" with "/a.css" gives "css/a.css", not "css//a.css".
        String path = base + (name.startsWith("/") ? name.substring(1) : name);
        // A base that itself starts with "/" is stripped too: base "/web/" with "x" asks for
        // "web/x".
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return resources.get(path);
    }

    @Override
    public String toString() {
        // Used for display only; it is never parsed back into a path.
        return resources + "/" + base;
    }

    /**
     * Builds a {@link ResourcesContainer}.
     */
    public static final class Builder {
        private final Resources resources;
        /**
         * With the default empty base, names pass through unchanged apart from leading slashes.
         */
        private String base = "";

        private Builder(final Resources resources) {
            this.resources = resources;
        }

        /**
         * @param base the base path; a {@code /} is added when it does not end with one
         * @return this builder
         */
        public Builder base(final String base) {
            // For example, "web" becomes "web/". An empty base stays empty so that names are not
            // given a leading slash.
            this.base = base.isEmpty() || base.endsWith("/") ? base : base + "/";
            return this;
        }

        /**
         * @return the container
         */
        public ResourcesContainer build() {
            return new ResourcesContainer(resources, base);
        }
    }
}
