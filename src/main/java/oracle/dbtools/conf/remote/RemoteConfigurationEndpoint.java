package oracle.dbtools.conf.remote;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.conf.ConfigurationMap;

/**
 * What the remote configuration endpoint gives: the settings, the link that finds the pool of a
 * host, and the (deprecated) remote validation link.
 */
public final class RemoteConfigurationEndpoint {
    private final ConfigurationMap settings;
    private final Hyperlink searchLink;
    private final Hyperlink validateLink;

    /**
     * Package-private, so endpoints are created only within this package.
     */
    RemoteConfigurationEndpoint(final ConfigurationMap settings, final Hyperlink searchLink, final Hyperlink validateLink) {
        this.settings = settings;
        this.searchLink = searchLink;
        this.validateLink = validateLink;
    }

    /**
     * The endpoint's settings with local settings laid over them
     * @param overrides the local settings, which win
     * @return the settings
     */
    public SecureConfiguration conf(final SecureConfiguration overrides) {
        // modify() starts from the endpoint's own settings, and the overrides added after them
        // win; each call builds a new configuration.
        return settings.modify().add(overrides).build();
    }

    /**
     * @return the link, templated by {@code host}, that finds the pool of a host; or null
     */
    public Hyperlink searchLink() {
        return searchLink;
    }

    /**
     * @return the remote validation link, or null
     */
    public Hyperlink validateLink() {
        return validateLink;
    }
}
