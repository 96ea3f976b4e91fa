package oracle.dbtools.core.jdbc.tns;

import java.net.URI;

import javax.sql.DataSource;

import oracle.dbtools.core.jdbc.DataSourceBuilder;

/**
 * A {@code tnsnames.ora} entry: an alias and its connect descriptor.
 */
public final class TNSEntry {
    private static final String THIN = "jdbc:oracle:thin:@";

    private final String alias;
    private final String descriptor;
    private final URI httpsProxy;

    TNSEntry(final String alias, final String descriptor, final URI httpsProxy) {
        this.alias = alias;
        this.descriptor = descriptor;
        this.httpsProxy = httpsProxy;
    }

    /**
     * This entry, connecting through an HTTPS proxy
     * @param proxy the proxy
     * @return the entry
     */
    public TNSEntry withHttpsProxy(final URI proxy) {
        return new TNSEntry(alias, descriptor, proxy);
    }

    /**
     * Point a data source at this entry's connect descriptor
     * @param <T> the type of data source
     * @param builder the builder
     * @return the builder
     */
    public <T extends DataSource> DataSourceBuilder<T> configure(final DataSourceBuilder<T> builder) {
        builder.url(THIN + descriptor);
        if (httpsProxy != null) {
            builder.httpsProxy(httpsProxy);
        }
        return builder;
    }

    public String alias() {
        return alias;
    }

    @Override
    public String toString() {
        return alias + "=" + descriptor;
    }
}
